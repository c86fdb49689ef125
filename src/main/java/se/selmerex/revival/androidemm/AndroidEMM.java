/*
 * Keeps Android EMM enrollment data (device, enterprise and user ids plus work profile settings)
 * in a private SharedPreferences file, and decides how an incoming EMM description is accepted.
 * Data enters from an XML element through parse, or from a bundle through fromBundle, and each
 * writes the values to preferences. get reads the values back, falling back to the AndroidEMMInfo
 * defaults for absent keys. accept combines the stored state, the parsed XML and the app's device
 * admin role into one ACCEPT_RESULT_ value. putStatus and putUserId later update single keys.
 */
package se.selmerex.revival.androidemm;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.text.TextUtils;

import org.w3c.dom.Element;

import se.selmerex.revival.Compability;
import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.core.dm.DeviceAdminCreator;
import se.selmerex.revival.enroll.EnrollmentManager;
import se.selmerex.util.Xml;

public class AndroidEMM {
    /**
     * Results of accept: reject, create a work profile, or add a managed account to an existing
     * profile or device owner.
     */
    public static final int ACCEPT_RESULT_REJECTED = 0x00;
    public static final int ACCEPT_RESULT_WORKPROFILE = 0x01;
    public static final int ACCEPT_RESULT_MANAGEDACCOUNT = 0x02;

    /**
     * Provisioning states stored under the status key; STATUS_NOT_FOUND also marks XML that has no
     * androidemm element.
     */
    public static final int STATUS_NOT_FOUND= 0x00;
    public static final int STATUS_NOT_PROVISIONED = 0x01;
    public static final int STATUS_PENDING = 0x02;
    public static final int STATUS_PROVISIONED = 0x03;

    /**
     * Bundle keys are this prefix plus a field name, such as androidemm.extra.deviceId, and export
     * and fromBundle must use the same suffixes.
     */
    private static final String EXTRA_PREFIX = "androidemm.extra.";

    /**
     * Every reader and writer in this class uses this one preference file, and clear wipes all of
     * it.
     */
    private static final String ANDROIDEMM_PREFERENCES_NAME = "androidemm.preferences";
    private static final String ANDROIDEMM_PREF_STATUS = "status";
    private static final String ANDROIDEMM_PREF_DEVICEID = "deviceId";
    private static final String ANDROIDEMM_PREF_ENTERPRISEID = "enterpriseId";
    private static final String ANDROIDEMM_PREF_USERID = "userId";
    private static final String ANDROIDEMM_PREF_PROVISION = "provision";
    private static final String ANDROIDEMM_PREF_SKIPENCRYPTION = "skripEncryption";
    private static final String ANDROIDEMM_PREF_MAINCOLOR = "mainColor";
    private static final String ANDROIDEMM_PREF_PROFILENAME = "profileName";



    public static class WorkProfile {
        public boolean provision = false;
        public boolean skipEncryption = false;
        public String mainColor = "";
        public String name = "";

        private WorkProfile() {
        }
    }

    /**
     * A new instance starts as STATUS_NOT_PROVISIONED with empty strings, and get, parse and
     * fromBundle fall back to these defaults.
     */
    public static class AndroidEMMInfo {
        public int status = AndroidEMM.STATUS_NOT_PROVISIONED;
        public String deviceId = "";
        public String enterpriseId = "";
        public String userId = "";

        public WorkProfile workProfile = new WorkProfile();

        /**
         * Null and empty enterprise ids both count as missing.
         */
        public boolean isManagedAccountSupported() {
            return !TextUtils.isEmpty(enterpriseId);
        }

        /**
         * Needs both ids: an enterprise id with an empty user id gives false.
         */
        public boolean isManagedAccountProvisioned() {
            return isManagedAccountSupported() && !TextUtils.isEmpty(userId);
        }

        @TargetApi(22)
        public void export(BaseBundle bundle) {
            bundle.putString(EXTRA_PREFIX + "deviceId", deviceId);
            bundle.putString(EXTRA_PREFIX + "enterpriseId", enterpriseId);
            bundle.putString(EXTRA_PREFIX + "userId", userId);

            bundle.putBoolean(EXTRA_PREFIX + "provision", workProfile.provision);
            bundle.putBoolean(EXTRA_PREFIX + "skripEncryption", workProfile.skipEncryption);
            bundle.putString(EXTRA_PREFIX + "mainColor", workProfile.mainColor);
            bundle.putString(EXTRA_PREFIX + "profileName", workProfile.name);
        }

        @TargetApi(22)
        public static AndroidEMMInfo fromBundle(Context context, BaseBundle bundle) {
            AndroidEMMInfo aei = new AndroidEMMInfo();
            // A bundle is taken as proof of provisioning, so status is set here rather than read
            // from the bundle, and put(context, true) stores it.
            aei.status = STATUS_PROVISIONED;
            aei.deviceId = bundle.getString(EXTRA_PREFIX + "deviceId", aei.deviceId);
            aei.enterpriseId = bundle.getString(EXTRA_PREFIX + "enterpriseId", aei.enterpriseId);
            aei.userId = bundle.getString(EXTRA_PREFIX + "userId", aei.userId);

            aei.workProfile.provision = bundle.getBoolean(EXTRA_PREFIX + "provision", aei.workProfile.provision);
            aei.workProfile.skipEncryption = bundle.getBoolean(EXTRA_PREFIX + "skripEncryption", aei.workProfile.skipEncryption);
            aei.workProfile.mainColor = bundle.getString(EXTRA_PREFIX + "mainColor", aei.workProfile.mainColor);
            aei.workProfile.name = bundle.getString(EXTRA_PREFIX + "profileName", aei.workProfile.name);

            aei.put(context, true);

            return aei;
        }

        /**
         * Fills this instance from the first androidemm element under entity and stores the values
         * without touching the stored status. A null entity, or one without that element, leaves
         * the fields unchanged and sets status to STATUS_NOT_FOUND; an exception is printed and
         * this instance is returned as it stands.
         */
        private AndroidEMMInfo parse(Context context, Element entity) {
            try {
                if(entity != null) {
                    Element androidEmm = Xml.findFirstElementByName("androidemm", entity);
                    if(androidEmm != null) {
                        // A missing child element gives an empty string, and put then overwrites
                        // any stored id with it.
                        enterpriseId = Xml.stringFromChildElement("enterpriseid", androidEmm, "");
                        deviceId = Xml.stringFromChildElement("deviceid", androidEmm, "");
                        userId = Xml.stringFromChildElement("userid", androidEmm, "");

                        // The workprofile element is searched from entity, not from androidemm;
                        // when absent the profile fields keep their current values.
                        Element profile = Xml.findFirstElementByName("workprofile", entity);
                        if(profile != null) {
                            workProfile.provision = Xml.booleanFromChildElement("provision", profile, workProfile.provision);
                            workProfile.skipEncryption = Xml.booleanFromChildElement("skipenc", profile, workProfile.skipEncryption);
                            workProfile.mainColor = Xml.stringFromChildElement("maincolor", profile, workProfile.mainColor);
                            workProfile.name = Xml.stringFromChildElement("name", profile, workProfile.name);
                        }

                        put(context, false);

                        return this;
                    }
                }
                status = AndroidEMM.STATUS_NOT_FOUND;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            return this;
        }

        /**
         * Writes all fields in one commit, which blocks until the write finishes; status is
         * written only when updateProvisionStatus is true.
         */
        private void put(Context context, boolean updateProvisionStatus) {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            if(updateProvisionStatus)
                editor.putInt(ANDROIDEMM_PREF_STATUS, status);
            editor.putString(ANDROIDEMM_PREF_DEVICEID, deviceId);
            editor.putString(ANDROIDEMM_PREF_ENTERPRISEID, enterpriseId);
            editor.putString(ANDROIDEMM_PREF_USERID, userId);

            editor.putBoolean(ANDROIDEMM_PREF_PROVISION, workProfile.provision);
            editor.putBoolean(ANDROIDEMM_PREF_SKIPENCRYPTION, workProfile.skipEncryption);
            editor.putString(ANDROIDEMM_PREF_MAINCOLOR, workProfile.mainColor);
            editor.putString(ANDROIDEMM_PREF_PROFILENAME, workProfile.name);

            editor.commit();
        }

        /**
         * Each key absent from the file leaves the field's current value, so on a fresh instance
         * the defaults show through.
         */
        private AndroidEMMInfo get(Context context) {
            SharedPreferences prefs = getSharedPreferences(context);
            status = prefs.getInt(ANDROIDEMM_PREF_STATUS, status);
            deviceId = prefs.getString(ANDROIDEMM_PREF_DEVICEID, deviceId);
            enterpriseId = prefs.getString(ANDROIDEMM_PREF_ENTERPRISEID, enterpriseId);
            userId = prefs.getString(ANDROIDEMM_PREF_USERID, userId);

            workProfile.provision = prefs.getBoolean(ANDROIDEMM_PREF_PROVISION, workProfile.provision);
            workProfile.skipEncryption = prefs.getBoolean(ANDROIDEMM_PREF_SKIPENCRYPTION, workProfile.skipEncryption);
            workProfile.mainColor = prefs.getString(ANDROIDEMM_PREF_MAINCOLOR, workProfile.mainColor);
            workProfile.name = prefs.getString(ANDROIDEMM_PREF_PROFILENAME, workProfile.name);

            return this;
        }
    }

    private AndroidEMM() {

    }

    public static AndroidEMMInfo parse(Context context, Element entity) {
        return new AndroidEMMInfo().parse(context, entity);
    }

    public static AndroidEMMInfo get(Context context) {
        return new AndroidEMMInfo().get(context);
    }

    /**
     * Rejects before Lollipop. When a managed account is already stored, the XML is ignored and
     * the result stays rejected. Otherwise the XML is parsed and stored. With EMM data, owning the
     * profile or device gives a managed account, and otherwise a work profile is offered if
     * EnrollmentManager allows managed profile provisioning. Without EMM data and with neither
     * ownership, the stored data is cleared.
     */
    public static int accept(Context context, Element entity) {
        int accept = ACCEPT_RESULT_REJECTED;
        if(Compability.isLollipopOrLater()) {
            AndroidEMMInfo info = get(context);
            if (!info.isManagedAccountProvisioned()) {
                // Revival have not yet managed account saved, so this is the first attempt to see if there is any EMM information
                // If we have EMM information we can defer the decision if it should be accepted
                info = parse(context, entity);
                DeviceAdmin deviceAdmin = DeviceAdminCreator.newInstance(context);
                if (info.status != STATUS_NOT_FOUND) {
                    if(deviceAdmin.isRevivalProfileOwner() || deviceAdmin.isRevivalDeviceOwner()) {
                        // We are already profile/device owner, so we should accept the managed account
                        accept = ACCEPT_RESULT_MANAGEDACCOUNT;
                    }
                    else {
                        // We are not profile owner yet, then do a work profile if accepted by the EnrollmentManager
                        if (EnrollmentManager.isProvisioningAllowed(context, DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE))
                            accept = ACCEPT_RESULT_WORKPROFILE;
                    }
                }
                else {
                    // If we have no EMM information and we are not provisioned we should clear stored EMM information
                    if(!deviceAdmin.isRevivalProfileOwner() && !deviceAdmin.isRevivalDeviceOwner())
                        clear(context);
                }
            }
        }
        return accept;
    }

    public static void clear(Context context) {
        try {
            // apply writes asynchronously, and any failure is only printed.
            getSharedPreferences(context).edit().clear().apply();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reports the stored status only when the stored work profile asks for provisioning; otherwise
     * it returns STATUS_NOT_FOUND even if a status is stored.
     */
    public static int getProfileProvisioningStatus(Context context) {
        int status = STATUS_NOT_FOUND;
        AndroidEMMInfo info = AndroidEMM.get(context);
        if(info.workProfile.provision)
            status = info.status;
        return status;
    }

    public static void putStatus(Context context, int status) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(ANDROIDEMM_PREF_STATUS, status);
        // commit makes the new status durable before this returns, so a later get sees it.
        editor.commit();
    }

    public static void putUserId(Context context, String userId) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        // A non-empty user id stored next to an enterprise id makes accept reject any later XML.
        editor.putString(ANDROIDEMM_PREF_USERID, userId);
        editor.commit();
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(ANDROIDEMM_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
