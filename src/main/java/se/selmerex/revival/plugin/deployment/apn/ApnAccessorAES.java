/*
 * Applies APN settings through the Samsung enterprise ApnSettingsPolicy instead of the content
 * provider. applyConfiguration validates the name and APN, stores the policy object in a field,
 * looks up the existing APN id, then creates, updates or deletes the APN, reusing the parent's
 * type and auth conversions. getApnIdFromName depends on that field and returns -1 until
 * applyConfiguration has set it.
 */
package se.selmerex.revival.plugin.deployment.apn;

import android.app.enterprise.ApnSettingsPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import se.selmerex.revival.RevivalException;

class ApnAccessorAES extends ApnAccessor {

	/**
	 * Assigned in applyConfiguration before getApnIdFromName is called, and read by that lookup.
	 */
	private ApnSettingsPolicy apnSettingsPolicy = null;
	
	protected ApnAccessorAES(Context context) {
		super(context);
	}
	
    @Override
    public void applyConfiguration(ApnSettings apnSettings) throws RevivalException {
    	try {
	    	if (TextUtils.isEmpty(apnSettings.name)) {
	    		throw new RevivalException("Name must not be empty");
	    	}
	    	if (TextUtils.isEmpty(apnSettings.apn)) {
	    		throw new RevivalException("APN must not be empty");
	    	}
	        
			EnterpriseDeviceManager edm = (EnterpriseDeviceManager)context.getSystemService("enterprise_policy");
			android.app.enterprise.ApnSettings aesApnSettings = new android.app.enterprise.ApnSettings();
			// Must come before the lookup on the next line, because getApnIdFromName returns -1
			// while this field is null.
			apnSettingsPolicy = edm.getApnSettingsPolicy();
	    	long apnId = getApnIdFromName(apnSettings.name);
	    	switch (apnSettings.configType) {
	    		case ApnSettings.CONFIG_TYPE_ADD:
					int port = 0;
					if (!TextUtils.isEmpty(apnSettings.port)) {
						try {
							// An unparsable port is printed and left at 0, so the APN is still
							// saved; an empty port also gives 0.
							port = Integer.parseInt(apnSettings.port);
						}
						catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
    				aesApnSettings.apn = apnSettings.apn;
    				aesApnSettings.authType = getNativeAuthTypeFromRevivalAuthType(apnSettings.authType);
    				aesApnSettings.mcc = apnSettings.mcc;
    				aesApnSettings.mmsc = apnSettings.mmsc;
	    			aesApnSettings.mmsPort = apnSettings.mmsPort;
	    			aesApnSettings.mmsProxy = apnSettings.mmsProxy;
	    			aesApnSettings.mnc = apnSettings.mnc;
	    			aesApnSettings.name = apnSettings.name;
	    			aesApnSettings.password = apnSettings.password;
	    			aesApnSettings.port = port;
	    			aesApnSettings.proxy = apnSettings.proxy;
	    			aesApnSettings.server = apnSettings.server;
	    			aesApnSettings.type = getNativeTypeFromRevivalType(apnSettings);
	    			aesApnSettings.user = apnSettings.userName;
	    			// The id returned by createApnSettings is checked against -1 below.
	    			if (apnId == -1) {
	    				// Add
	    				apnId = apnSettingsPolicy.createApnSettings(aesApnSettings);
	    			}
	    			else {
	    				// Update
	    				aesApnSettings.id = apnId;
	    				if (!apnSettingsPolicy.updateApnSettings(aesApnSettings))
	    					apnId = -1;
	    			}
    				if (apnId == -1) {
	    				throw new RevivalException("Failed to add/modify APN '" + apnSettings.name + "'");
	    			}
	    			else {
	    				if (apnSettings.useAsDefault) {
	    					// Marks the saved APN as preferred by its id.
	    					apnSettingsPolicy.setPreferredApn(apnId);
	    				}
	    			}
	    			break;
	    		// Any configType other than CONFIG_TYPE_ADD deletes the APN; with no match, the id
	    		// passed is -1.
	    		default:
	    			if (!apnSettingsPolicy.deleteApn(apnId)) {
	    				throw new RevivalException("Failed to delete APN '" + apnSettings.name + "'");
	    			}
	    			break;
	    	}
    	}
    	catch (Exception e) {
    		// All failures, including the validation errors above, are wrapped again as a
    		// RevivalException.
    		throw new RevivalException(e);
    	}
    }
    
    @Override
    public long getApnIdFromName(String apnName) {
        long apnId = -1;
        if (apnSettingsPolicy != null) {
        	try {
        		List<android.app.enterprise.ApnSettings> apnSettings = apnSettingsPolicy.getApnList();
        		if (apnSettings != null && apnSettings.size() > 0) {
        			for (android.app.enterprise.ApnSettings apns : apnSettings) {
        				// Unlike the parent's exact query, names match ignoring case, and the
        				// first match in list order wins.
        				if (apns.name.equalsIgnoreCase(apnName)) {
        					apnId = apns.id;
        					break;
        				}
        			}
        		}
        	}
        	catch (Exception e) {
        		e.printStackTrace();
        	}
        }
        return apnId;
    }
}
