/*
 * Enforces a URL block list through the device's enterprise firewall policy service. parsePolicy
 * reads the comma-separated "urlblacklist" value into blackListedUrls, or marks the policy invalid
 * when that key is absent. enforce later pushes the list to the firewall URL filter, writes only
 * when the list differs from the current filter, and records the outcome with setEnforced.
 */
package se.selmerex.revival.plugin.policyenforcement.policies;

import android.app.enterprise.EnterpriseDeviceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.selmerex.revival.plugin.policyenforcement.IPolicyManager;

class WebContentPolicyAES extends WebContentPolicy {

	public WebContentPolicyAES(IPolicyManager policyManager, HashMap<String, String> availablePolicies) {
		super(policyManager, availablePolicies);
	}

	@Override
	protected void parsePolicy(HashMap<String, String> availablePolicies) {
	
		String strValue;

		strValue = availablePolicies.get("urlblacklist");

		if(strValue != null) {
			
			// Blank entries are dropped during conversion, so a value made only of commas and
			// spaces gives an empty list, which turns the filter off in enforce.
			blackListedUrls = csvToList(strValue);
		
		} else {
		
			setInvalid();
		}			
	}
	
	@Override
	public boolean enforce() {
		
		if(getDeviceAdminInstance() == null) {
		
			// Without a device admin instance the policy is reported as not enforced, even if an
			// earlier call succeeded.
			setEnforced(false);
		
		} else {
			
			// Once enforced, later calls return true without touching the firewall again.
			if(!isEnforced()) {
				
				try {
				
					EnterpriseDeviceManager edm = (EnterpriseDeviceManager)policyManager.getContext().getSystemService("enterprise_policy");
					android.app.enterprise.FirewallPolicy fwp = edm.getFirewallPolicy();
						
					if(blackListedUrls == null)
						blackListedUrls = new ArrayList<String>();							
					
					List<String> currentUrlFilter = fwp.getURLFilterList();
					boolean updateUrlFilter = true;
					
					if(currentUrlFilter == null) {
						
						if(blackListedUrls.size() > 0)
							updateUrlFilter = true;
						else
							updateUrlFilter = false;						
					
					} else {
						
						// Equal size plus containsAll treats the lists as equal in any order, so
						// current [a, b] and wanted [b, a] skip the write.
						if(currentUrlFilter.size() == blackListedUrls.size() && currentUrlFilter.containsAll(blackListedUrls))
							updateUrlFilter = false;
						else
							updateUrlFilter = true;
					}
					
					if(updateUrlFilter) {
					
						fwp.setURLFilterList(blackListedUrls);						
						// An empty list clears the filter and also switches filtering off.
						fwp.setURLFilterEnabled(blackListedUrls.size() > 0 ? true : false);
					}
					
					setEnforced(true);
				
				} catch(Exception e) {

					// The enforced flag is left unchanged on failure, so the next enforce call
					// tries again.
					e.printStackTrace();
				}				
			}
		}
		
		return isEnforced();
	}
	
	private List<String> csvToList(String csvValues) {
		
		ArrayList<String> list = new ArrayList<String>();
		
		if(!TextUtils.isEmpty(csvValues)) {
			
			// For " a, ,b " the split gives " a", " " and "b "; after trimming, the blank token is
			// skipped and the list is [a, b].
			String tokens[] = csvValues.split(",");
			
			if(tokens.length > 0) {
				
				for(int i = 0; i < tokens.length; i++) {
					
					String value = null;
					
					value = tokens[i].trim();									
					
					if(!TextUtils.isEmpty(value)) {
						
						list.add(value);
					}
				}
			}
		}

		return list;
	}
}
