/*
 * Applies application blacklist, whitelist and disabled-app lists through the Knox
 * ApplicationPolicy service. parsePolicy turns the map values into lists. enforce then reconciles
 * each non-null list with what the device holds, adding missing entries and removing extra ones. A
 * list that is present but empty clears everything of that kind. Once a pass completes, the policy
 * is marked enforced, and later calls skip the work while it stays enforced.
 */
package se.selmerex.revival.plugin.policyenforcement.policies;

import android.app.enterprise.AppControlInfo;
import android.app.enterprise.EnterpriseDeviceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.selmerex.revival.plugin.policyenforcement.IPolicyManager;

class ApplicationPolicyAES extends ApplicationPolicy {

	public ApplicationPolicyAES(IPolicyManager policyManager,
			HashMap<String, String> availablePolicies) {
		super(policyManager, availablePolicies);	
	}
	
	/**
	 * Unlike the base class, this never calls setInvalid; with none of the keys present, all three
	 * lists stay null and enforce only marks the policy enforced.
	 */
	@Override
	protected void parsePolicy(HashMap<String,String> availablePolicies) {
		String value = availablePolicies.get(ApplicationPolicy.BLACKLISTED_APPS);
		if(value != null)
			blackListedApps = csvToList(value);
		
		value = availablePolicies.get(ApplicationPolicy.WHITELISTED_APPS);
		if(value != null)
			whiteListedApps = csvToList(value);
	
		value = availablePolicies.get(ApplicationPolicy.DISABLED_APPS);
		if(value != null)
			disabledApps = csvToList(value);
	}
	
	public boolean enforce() {
		// Without a device admin nothing is applied and the policy stays not enforced.
		if(getDeviceAdminInstance() == null) {
			setEnforced(false);
		} else if(!isEnforced()) {
			try {
				EnterpriseDeviceManager edm = (EnterpriseDeviceManager)policyManager.getContext().getSystemService("enterprise_policy");
				android.app.enterprise.ApplicationPolicy ap = edm.getApplicationPolicy();
				if(blackListedApps != null) {
					// Only the entries owned by this app's admin are compared, so entries added by
					// other admins are neither counted nor removed.
					List<AppControlInfo> entryList = ap.getAppPackageNamesAllBlackLists();
					List<String> appEntries = getAppEntries(entryList);
					// Two passes make the device match the list: for example, device [a,b] and
					// wanted [b,c] adds c and then removes a. An empty wanted list removes every
					// entry this admin holds.
					if(blackListedApps.size() > 0) {
						for(String app : blackListedApps) {
							if(!appEntries.contains(app))
								ap.addAppPackageNameToBlackList(app);
						}
						for(String app : appEntries) {
							if(!blackListedApps.contains(app))
								ap.removeAppPackageNameFromBlackList(app);
						}
					} else if(appEntries.size() > 0) {
						for(String app : appEntries) {
							ap.removeAppPackageNameFromBlackList(app);
						}
					}
				}
				if(whiteListedApps != null) {
					List<AppControlInfo> entryList = ap.getAppPackageNamesAllWhiteLists();
					List<String> appEntries = getAppEntries(entryList);			
					if(whiteListedApps.size() > 0) {
						for(String app : whiteListedApps) {
							if(!appEntries.contains(app))
								ap.addAppPackageNameToWhiteList(app);
						}
						for(String app : appEntries) {
							if(!whiteListedApps.contains(app))
								ap.removeAppPackageNameFromWhiteList(app);
						}
					} else if(appEntries.size() > 0) {
						for(String app : appEntries) {
							ap.removeAppPackageNameFromWhiteList(app);
						}
					}
				}
				if(disabledApps != null) {
					List<String> disabledAppsEntries = new ArrayList<String>();
					// The returned packages are taken as the currently disabled ones; a null array
					// counts as none.
					String[] packageList = ap.getApplicationStateList(false);
					if(packageList != null) {
						for(String disabledApp : packageList)
							disabledAppsEntries.add(disabledApp);
					}
					if(disabledApps.size() > 0) {
						for(String app : disabledApps) {
							if(!disabledAppsEntries.contains(app))
								ap.setDisableApplication(app);
						}
						for(String app : disabledAppsEntries) {
							if(!disabledApps.contains(app))
								ap.setEnableApplication(app);
						}
					} else if(packageList != null && packageList.length > 0) {
						// Enable all
						ap.setApplicationStateList(packageList, true);
					}
				}
				setEnforced(true);
			} catch(Exception e) {
				e.printStackTrace();
			}
		} 		
		return isEnforced();
	}
	
	/**
	 * Returns the entries of the first control info whose admin package name contains "revival".
	 * It returns a new empty list when the input is empty or nothing matches.
	 */
	private List<String> getAppEntries(List<AppControlInfo> appControlInfoList) {
		if(!appControlInfoList.isEmpty()) {
			for(AppControlInfo aci : appControlInfoList) {
				if(aci.adminPackageName.contains("revival")) {
					return aci.entries;
				}
			}
		} 
		return new ArrayList<String>();
	}
	
	/**
	 * Splits on commas, trims each token and turns a lone "*" into ".*". Empty tokens are kept, so
	 * "a, ,*" gives [a, "", .*]. An empty value gives an empty list, which enforce treats as clear
	 * all.
	 */
	private List<String> csvToList(String csvValues) {
		ArrayList<String> list = new ArrayList<String>();
		if(!TextUtils.isEmpty(csvValues)) {
			String tokens[] = csvValues.split(",");
			if(tokens.length > 0) {
				for(int i = 0 ; i < tokens.length ; i++) {
					String value = tokens[i].trim();
					if(value.equals("*"))
						value = ".*";
					list.add(value);
				}
			}
		} 
		return list;
	}

}
