/*
 * Wraps the platform DevicePolicyManager so that policy calls act for this app's own admin
 * receiver and package, both fixed once at construction. Each method forwards to a single
 * DevicePolicyManager call and returns its result unchanged. Where the platform API takes an admin
 * argument, the stored component is passed. The constructor is package-private, so other packages
 * obtain instances through DeviceAdminCreator.newInstance. The platform rejects a policy setter
 * with a SecurityException when the caller lacks the admin or owner rights that setter needs.
 */
package se.selmerex.revival.core.dm;

import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Thin wrapper of the DevicePolicyManager for Revival's admin component and package.
 */
public class DeviceAdmin {
    /**
     * Null when the system service could not be obtained. Every method except
     * isDeviceAdminAvailable and getComponentName dereferences it, so callers must check
     * availability before using any other method.
     */
    private final DevicePolicyManager dpm;
    /**
     * Admin component passed as the first argument to each policy call that takes one, so the
     * policy is recorded against this app's receiver rather than another admin.
     */
    private final ComponentName component;
    /**
     * This app's own package, used by the isRevival… owner checks and by clearDeviceOwnerApp.
     * Methods that declare a packageName parameter shadow this field and act on the given package
     * instead.
     */
    private final String packageName;

    DeviceAdmin(Context context) {
        dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        component = DeviceAdminReceiver.getComponentName(context);
        packageName = context.getPackageName();
    }

    public boolean isDeviceAdminAvailable() {
        return dpm != null;
    }

    public ComponentName getComponentName() {
        return component;
    }

    public boolean isRevivalDeviceAdmin() {
        return dpm.isAdminActive(component);
    }

    /**
     * Checks this app's package. isDeviceOwnerApp(String) below checks whichever package it is
     * given.
     */
    public boolean isRevivalDeviceOwner() {
        return dpm.isDeviceOwnerApp(packageName);
    }

    public boolean isRevivalProfileOwner() {
        return dpm.isProfileOwnerApp(packageName);
    }

    /**
     * True when this app owns either a profile or the whole device; either one grants the
     * owner-level calls in this class.
     */
    public boolean isRevivalProfileOrDeviceOwner() {
        return isRevivalProfileOwner() || isRevivalDeviceOwner();
    }

    /**
     * The parameter shadows the field, so this checks the given package, not this app.
     */
    public boolean isDeviceOwnerApp(String packageName) {
        return dpm.isDeviceOwnerApp(packageName);
    }

    public boolean isProfileOwnerApp(String packageName) {
        return dpm.isProfileOwnerApp(packageName);
    }

    public boolean isProvisioningAllowed(String action) {
        return dpm.isProvisioningAllowed(action);
    }

    public List<ComponentName> getActiveAdmins() {
        return dpm.getActiveAdmins();
    }

    /**
     * After this call, the owner-only methods of this wrapper are refused by the platform.
     */
    public void clearDeviceOwnerApp() {
        dpm.clearDeviceOwnerApp(packageName);
    }

    public void addUserRestriction(String key) {
        dpm.addUserRestriction(component, key);
    }

    public void clearUserRestriction(String key) {
        dpm.clearUserRestriction(component, key);
    }

    public void addPersistentPreferredActivity(IntentFilter filter, ComponentName activity) {
        dpm.addPersistentPreferredActivity(component, filter, activity);
    }

    public void clearPackagePersistentPreferredActivities(String packageName) {
        dpm.clearPackagePersistentPreferredActivities(component, packageName);
    }

    public int getPasswordQuality() {
        return dpm.getPasswordQuality(component);
    }

    public int getPasswordMinimumLength() {
        return dpm.getPasswordMinimumLength(component);
    }

    /**
     * Takes no admin argument: the platform checks the current password against the combined
     * policies of all active admins.
     */
    public boolean isActivePasswordSufficient() {
        return dpm.isActivePasswordSufficient();
    }

    public int getStorageEncryptionStatus() {
        return dpm.getStorageEncryptionStatus();
    }

    /**
     * Returns the platform's encryption status code, not a success flag.
     */
    public int setStorageEncryption(boolean encrypt) {
        return dpm.setStorageEncryption(component, encrypt);
    }

    public int getPermissionPolicy() {
        return dpm.getPermissionPolicy(component);
    }

    public void setPermissionPolicy(int policy) {
        dpm.setPermissionPolicy(component, policy);
    }

    /**
     * Returns false when the platform could not install the encoded certificate.
     */
    public boolean installCaCert(byte[] certificate) {
        return dpm.installCaCert(component, certificate);
    }

    public boolean installKeyPair(PrivateKey key, X509Certificate certificate, String alias) {
        return dpm.installKeyPair(component, key, certificate, alias);
    }

    public boolean installKeyPair(PrivateKey key, X509Certificate[] chain, String alias, boolean requestAccess) {
        return dpm.installKeyPair(component, key, chain, alias, requestAccess);
    }

    public void setAccountManagementDisabled(String accountType, boolean disabled) {
        dpm.setAccountManagementDisabled(component, accountType, disabled);
    }

    public boolean setApplicationHidden(String packageName, boolean hidden) {
        return dpm.setApplicationHidden(component, packageName, hidden);
    }

    public boolean isApplicationHidden(String packageName) {
        return dpm.isApplicationHidden(component, packageName);
    }

    public void setApplicationRestrictions(String packageName, Bundle restrictions) {
        dpm.setApplicationRestrictions(component, packageName, restrictions);
    }

    public void setCameraDisabled(boolean disabled) {
        dpm.setCameraDisabled(component, disabled);
    }

    public boolean getCameraDisabled() {
        return dpm.getCameraDisabled(component);
    }

    public void setScreenCaptureDisabled(boolean disabled) {
        dpm.setScreenCaptureDisabled(component, disabled);
    }

    public boolean getScreenCaptureDisabled() {
        return dpm.getScreenCaptureDisabled(component);
    }

    /**
     * Reports refusal through the return value, unlike the void setters around it.
     */
    public boolean setStatusBarDisabled(boolean disabled) {
        return dpm.setStatusBarDisabled(component, disabled);
    }

    public boolean setKeyguardDisabled(boolean disabled) {
        return dpm.setKeyguardDisabled(component, disabled);
    }

    public void setGlobalSetting(String setting, String value) {
        dpm.setGlobalSetting(component, setting, value);
    }

    public void setLockTaskPackages(String[] packages) {
        dpm.setLockTaskPackages(component, packages);
    }

    public boolean isLockTaskPermitted(String packageName) {
        return dpm.isLockTaskPermitted(packageName);
    }

    /**
     * Returns the packages whose suspension state could not be changed; an empty array means every
     * package was changed.
     */
    public String[] setPackagesSuspended(String[] packageNames, boolean suspended) {
        return dpm.setPackagesSuspended(component, packageNames, suspended);
    }

    public void setProfileEnabled() {
        dpm.setProfileEnabled(component);
    }

    public void setProfileName(String profileName) {
        dpm.setProfileName(component, profileName);
    }

    public void setUninstallBlocked(String packageName, boolean blocked) {
        dpm.setUninstallBlocked(component, packageName, blocked);
    }

    public boolean isUninstallBlocked(String packageName) {
        return dpm.isUninstallBlocked(component, packageName);
    }

    /**
     * Named get… but reads the platform's isBackupServiceEnabled for this admin.
     */
    public boolean getBackupServiceEnabled() {
        return dpm.isBackupServiceEnabled(component);
    }

    public void setBackupServiceEnabled(boolean enabled) {
        dpm.setBackupServiceEnabled(component, enabled);
    }

    public void setSystemUpdatePolicy(SystemUpdatePolicy policy) {
        dpm.setSystemUpdatePolicy(component, policy);
    }

    public void enableSystemApp(String packageName) {
        dpm.enableSystemApp(component, packageName);
    }
}
