/*
 * Rebuilds Action objects from stored column values. The category selects the subclass family, and
 * the type picks the concrete class within it. System actions need a non-empty intent URI, and
 * only the client-update type is recognised. App actions accept a missing intent. After
 * construction the stored id, status, priority, timestamps and package id are written into the
 * object, and the stored icon is used only if the subclass set none. Unknown category/type pairs
 * and any exception both yield null.
 */
package se.selmerex.revival.action;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import se.selmerex.util.Util;

public class ActionFactory {

    /**
     * All members are static, so the class cannot be instantiated.
     */
    private ActionFactory() {
    }

    public static Action createInstance(Context context, int id, int aType, int category, int flags, int status, int priority, String title, String version,
                                        long created, long modified, byte[] icon, String intent, String packageId, String action, byte[] data) {

        Action actionObject = null;
        Drawable actionIcon = null;

        try {
            // create icon...it might not be there?
            if(icon != null && icon.length > 0) {
                actionIcon = Util.getDrawableFromByteArray(context, icon);
            }
            switch(category) {
                case Action.CATEGORY_SYSTEM: {
                    if(!TextUtils.isEmpty(intent)) {
                        // parseUri with URI_INTENT_SCHEME expects the intent: URI form. A
                        // malformed string throws, which is caught below, so null is returned.
                        Intent systemUIIntent = Intent.parseUri(intent, Intent.URI_INTENT_SCHEME);
                        // Any other system type produces no object.
                        if(aType == SystemAction.ACTION_UPDATEREVIVALCLIENT) {
                            actionObject = new UpdateRevivalAction(systemUIIntent, action, version);
                        }
                    }
                    break;
                }
                case Action.CATEGORY_APPS: {
                    Intent appIntent = null;
                    if(!TextUtils.isEmpty(intent)) {
                        appIntent = Intent.parseUri(intent, Intent.URI_INTENT_SCHEME);
                    }
                    // Only AppAction receives the stored title, version, flags and icon through
                    // its constructor; appIntent may be null here.
                    actionObject = new AppAction(title, action, version, aType, flags, actionIcon, appIntent, packageId);
                    break;
                }
                case Action.CATEGORY_ANDROIDEMM: {
                    // These constructors take no arguments, so the stored title, version and flags
                    // are not applied to them.
                    if(aType == AndroidEMMAction.ACTION_WORKPROFILE) {
                        actionObject = new WorkProfileAction();
                    } else if(aType == AndroidEMMAction.ACTION_MANAGEDACCOUNT) {
                        actionObject = new ManagedAccountAction();
                    }
                    break;
                }
                case Action.CATEGORY_SECURITY: {
                    if(aType == SecurityAction.ACTION_ACTIVATEDEVICEADMIN) {
                        actionObject = new DeviceAdminAction();
                    } else if(aType == SecurityAction.ACTION_ACTIVATESAMSUNGKNOXLICENSE) {
                        actionObject = new SamsungKnoxLicenseAction();
                    } else if(aType == SecurityAction.ACTION_PASSCODE) {
                        actionObject = new PassCodeAction();
                    }else if(aType == SecurityAction.ACTION_PASSCODEWORKPROFILE) {
                        actionObject = new PassCodeWorkProfileAction();
                    } else if (aType == SecurityAction.ACTION_DATAUSAGE) {
                        actionObject = new DataUsageAction();
                    }
                    break;
                }
            }
            // The fields are written directly because this class shares their package. This
            // replaces the constructor defaults of id -1, STATUS_NONE, PRIORITY_NORMAL and a null
            // packageId.
            if(actionObject != null) {
                actionObject.id = id;
                actionObject.status = status;
                actionObject.priority = priority;
                actionObject.created = created;
                actionObject.modified = modified;
                actionObject.packageId = packageId;

                // set item specific icon
                if(actionObject.icon == null && actionIcon != null) {
                    actionObject.icon = actionIcon;
                }
            }

        } catch(Exception ex) {
            // Failures happen before an object is assigned, so the caller receives null.
            ex.printStackTrace();
        }
        return actionObject;
    }
}
