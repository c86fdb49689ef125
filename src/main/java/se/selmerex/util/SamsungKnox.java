package se.selmerex.util;

import android.app.enterprise.AppInfoLastUsage;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.DeviceInventory;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.RestrictionPolicy;
import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import se.selmerex.revival.Compability;
import se.selmerex.revival.RevivalApplication;
import se.selmerex.revival.core.dm.DeviceAdminCreator;
import se.selmerex.revival.license.SamsungLicenseManager;

/**
 * Getting access to Samsung device information.
 * <p/>
 * Method NeedSamsungKnoxActivation() checks if a Samsung KNOX Activation is needed when Revival was installed.
 * <p/>
 * Method makeWipeable() checks if wipe of device can be done and if not we will make it possible.
 * <p/>
 * Method getSerialNumber() return the devices serial number.
 */
public class SamsungKnox {

    /**
     * These strings are compared against EnterpriseSdkVersion constant names in
     * querySupportedSdkVersion(String), so they must match those names exactly.
     */
    public static final String ENTERPRISE_SDK_VERSION_2 = "ENTERPRISE_SDK_VERSION_2";
    public static final String ENTERPRISE_SDK_VERSION_2_1 = "ENTERPRISE_SDK_VERSION_2_1";
    public static final String ENTERPRISE_SDK_VERSION_2_2 = "ENTERPRISE_SDK_VERSION_2_2";
    public static final String ENTERPRISE_SDK_VERSION_3 = "ENTERPRISE_SDK_VERSION_3";
    public static final String ENTERPRISE_SDK_VERSION_4 = "ENTERPRISE_SDK_VERSION_4";
    public static final String ENTERPRISE_SDK_VERSION_4_0_1 = "ENTERPRISE_SDK_VERSION_4_0_1";
    public static final String ENTERPRISE_SDK_VERSION_4_1 = "ENTERPRISE_SDK_VERSION_4_1";
    public static final String ENTERPRISE_SDK_VERSION_5 = "ENTERPRISE_SDK_VERSION_5";
    public static final String ENTERPRISE_SDK_VERSION_5_1 = "ENTERPRISE_SDK_VERSION_5_1";
    public static final String ENTERPRISE_SDK_VERSION_5_2 = "ENTERPRISE_SDK_VERSION_5_2";

    /**
     * Private constructor to prevent instantiation.
     * <p/>
     */
    private SamsungKnox() {
    }

    /**
     * Query about what Samsung KNOX version this phone is using
     *
     * @param sdkVersion - Which version to check
     * @return true if the SDK Version of the phone is equals or higher than sdkVersion.
     */
    public static boolean querySupportedSdkVersion(String sdkVersion) {
        boolean ret = false;
        EnterpriseDeviceManager.EnterpriseSdkVersion[] sdkVersionArray = EnterpriseDeviceManager.EnterpriseSdkVersion
                .values();

        // A name that matches no known constant leaves ret false.
        if (sdkVersionArray != null) {
            for (EnterpriseDeviceManager.EnterpriseSdkVersion version : sdkVersionArray) {
                if (version.name().equals(sdkVersion)) {
                    EnterpriseDeviceManager edm = (EnterpriseDeviceManager) RevivalApplication.getContext().getSystemService(
                            "enterprise_policy");
                    // Declaration order of the enum is treated as version order, so a device at a
                    // later constant also satisfies an earlier one.
                    if (edm.getEnterpriseSdkVer().ordinal() >= version.ordinal()) {
                        ret = true;
                    }
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * @param apiLevel - Knox API level to check (Knox 3 numbering)
     * @return true if the Knox API level of the phone is equal to or higher than apiLevel.
     */
    public static boolean querySupportedSdkVersion(int apiLevel) {
        // This overload uses the numeric API level of the newer Knox package, not the string
        // constant names.
        return com.samsung.android.knox.EnterpriseDeviceManager.getAPILevel() >= apiLevel;
    }

    /**
     * get the SDK version
     *
     * @return SDK version
     */
    public static String getSdkVersion() {
        String sdkVersion = "n/a";
        try {
            EnterpriseDeviceManager edm = (EnterpriseDeviceManager) RevivalApplication.getContext().getSystemService(
                    "enterprise_policy");
            if (edm != null) {
                // Keeps the text from the first digit on and turns underscores into dots. For
                // example, a name ending in VERSION_5_2 gives "5.2". It stays "n/a" when there is
                // no service, no digit or an exception.
                String ver = edm.getEnterpriseSdkVer().toString();
                char[] ar = ver.toCharArray();
                for (int i = 0; i < ar.length; i++) {
                    if (ar[i] >= '0' && ar[i] <= '9') {
                        sdkVersion = ver.substring(i).replace('_', '.');
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sdkVersion;
    }

    /**
     * Add this app's package to the force stop black list, unless it is already there.
     *
     * @param context Activity context
     */

    public static void addSnowClientInForceStopBlackList(Context context) {
        try {
            EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
            ApplicationPolicy applicationPolicy = edm.getApplicationPolicy();
            List<String> applicationList = applicationPolicy.getPackagesFromForceStopBlackList();
            // A null or empty list means the package cannot be there yet, so it is added straight
            // away.
            if (applicationList == null || applicationList.size() == 0) {
                forceStopBlackListForSamsung(applicationPolicy, context);
            } else {
                boolean good = false;
                for (int i = 0; i < applicationList.size(); i++) {
                    String applicationName = applicationList.get(i);
                    // The match is a case-insensitive substring test, so an entry that contains
                    // this package name also counts as present.
                    if (applicationName.toLowerCase().contains(context.getPackageName().toLowerCase())) {
                        good = true;
                        break;
                    }
                }
                if (!good) {
                    forceStopBlackListForSamsung(applicationPolicy, context);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Add package name to force stop black list.
     *
     * @param applicationPolicy ApplicationPolicy
     * @param context           Activity Context
     */
    private static boolean forceStopBlackListForSamsung(
            ApplicationPolicy applicationPolicy, Context context) {
        List<String> list = new ArrayList<String>();
        list.add(context.getPackageName());
        return applicationPolicy.addPackagesToForceStopBlackList(list);
    }

    /**
     * Check if a Samsung KNOX Activation is needed when Revival was installed.
     *
     * @param context Origin context (usually Application context).
     * @return true when the ELM license is supported but not yet activated
     */
    public static boolean NeedSamsungKnoxActivation(Context context) {
        // Activation is needed only when this app is not profile owner, the device is Samsung and
        // ELM is supported.
        if (!(DeviceAdminCreator.newInstance(context).isRevivalProfileOwner()) && Compability.isSamsungDevice() && SamsungLicenseManager.isELMSupported()) {
            SamsungLicenseManager smlic = SamsungLicenseManager.getInstance();
            if (smlic == null) {
                smlic = SamsungLicenseManager.createInstance(context, null);
            }
            // If no license manager can be obtained, no activation is reported as needed.
            if (smlic != null && !(smlic.isELMActivated())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gether information on which apps are not used. Read AppLastUsage and AppLaunchCount
     * @param context Activity context
     * @param nouseapps table to fill, created when null
     * @return the filled table
     */
    public static Hashtable<String,Long[]> insertSamsungInfoInApplicationDataUsageHashTable(Context context, Hashtable<String,Long[]> nouseapps){
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
        AppInfoLastUsage[] lastUsageArr = edm.getApplicationPolicy().getAllAppLastUsage();
        // With no usage data the table is returned unchanged, which is null if null was passed in.
        if(lastUsageArr != null){
            if(nouseapps == null){
                nouseapps = new Hashtable<String, Long[]>();
            }

            for(AppInfoLastUsage app : lastUsageArr){
                if(!nouseapps.containsKey(app.mPackageName)){
                    // Slot 0 is data usage, slot 1 the last launch time and slot 2 the monthly
                    // launch count. Existing entries keep slot 0, and slot 2 is reset until the
                    // second pass fills it.
                    Long[] appinfo = new Long[3];
                    appinfo[0] = (long)0; // Write data usage
                    appinfo[1] = app.mLastLaunchTime; // Read last usage
                    appinfo[2] = (long)0; // Write count usage
                    nouseapps.put(app.mPackageName, appinfo);
                }else{
                    Long[] appinfo = nouseapps.get(app.mPackageName);
                    appinfo[1] = app.mLastLaunchTime; // Read last usage
                    appinfo[2] = (long)0; // Write count usage
                    nouseapps.put(app.mPackageName,appinfo);
                }
            }
            AppInfoLastUsage[] launchCountArr = edm.getApplicationPolicy().getAvgNoAppUsagePerMonth();
            if(launchCountArr != null){
                for(AppInfoLastUsage info : launchCountArr){
                    // Packages that appear only in the launch-count list are ignored.
                    if(nouseapps.containsKey(info.mPackageName)){
                        Long[] item = nouseapps.get(info.mPackageName);
                        item[2] = (long)info.mLaunchCountPerMonth; // Write count usage
                        nouseapps.put(info.mPackageName, item);
                    }
                }
            }
        }
        return nouseapps;
    }

    /**
     * Check if wipe of device can be done and if not we will make it possible.
     *
     * @param context Activity context
     */
    public static void makeWipeable(Context context) {
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
        RestrictionPolicy rp = edm.getRestrictionPolicy();
        // allowFactoryReset is called only when factory reset is currently disallowed.
        if (!rp.isFactoryResetAllowed()) {
            rp.allowFactoryReset(true);
        }
    }

    /**
     * Return the serial number from this device
     *
     * @param context Activity context
     */
    public static String getSerialNumber(Context context) {
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
        DeviceInventory dim = edm.getDeviceInventory();
        return dim.getSerialNumber();
    }
}
