/*
 * Applies allow and deny rule lists through the Knox FirewallPolicy service. parsePolicy reads
 * both lists and marks the policy invalid only when both keys are missing. enforce compares each
 * list with the rules on the device and replaces or clears the rules only when they differ. It
 * then turns the firewall option on when any rule remains and off when none do. The combined
 * result of the calls decides whether the policy counts as enforced.
 */
package se.selmerex.revival.plugin.policyenforcement.policies;

import android.app.enterprise.EnterpriseDeviceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.selmerex.revival.core.Engine;
import se.selmerex.revival.plugin.policyenforcement.IPolicyManager;

class FirewallPolicyAES extends FirewallPolicy {
	
	public FirewallPolicyAES(IPolicyManager policyManager,	HashMap<String, String> availablePolicies) {
		super(policyManager, availablePolicies);		
	}
	
	protected void parsePolicy(HashMap<String,String> availablePolicies) {
		
		String value = availablePolicies.get(WHITELISTED_FIREWALL);
		if(value != null)
			whiteListedFirewall = csvToList(value);
		value = availablePolicies.get(BLACKLISTED_FIREWALL);
		if(value != null)
			blackListedFirewall = csvToList(value);

		// One key is enough; the missing list is later treated as empty, which clears that kind of
		// rule.
		if(whiteListedFirewall == null && blackListedFirewall == null)
			setInvalid();
	}
	
	@Override
	public boolean enforce() {
		if(getDeviceAdminInstance() == null) {
			setEnforced(false);
		} else if(!isEnforced()) {
			try {
				EnterpriseDeviceManager edm = (EnterpriseDeviceManager)policyManager.getContext().getSystemService("enterprise_policy");
				android.app.enterprise.FirewallPolicy fwp = edm.getFirewallPolicy();
				boolean result = true;
				// White list entries
				boolean hasBeenModified = false;
				// A missing list becomes an empty one stored in the field, so an absent key clears
				// the current allow rules.
				if(whiteListedFirewall == null)
					whiteListedFirewall = new ArrayList<String>();
				List<String> whiteListRules = fwp.getIptablesAllowRules();
				if(whiteListRules == null) {
					if(whiteListedFirewall.size() > 0)
						hasBeenModified = true;
				} else if(!(whiteListRules.size() == whiteListedFirewall.size() && whiteListRules.containsAll(whiteListedFirewall))) {
						hasBeenModified = true;
				}
				if(hasBeenModified) {
					if(whiteListedFirewall.size() > 0)
						result = fwp.setIptablesAllowRules(whiteListedFirewall);
					else
						result = fwp.cleanIptablesAllowRules();
				}
				// Black list entries
				if(blackListedFirewall == null)
					blackListedFirewall = new ArrayList<String>();
				List<String> blackListRules = fwp.getIptablesDenyRules();
				boolean blackListModified = false;
				if(blackListRules == null) {
					if(blackListedFirewall.size() > 0)
						blackListModified = true;
				} else if(!(blackListRules.size() == blackListedFirewall.size() && blackListRules.containsAll(blackListedFirewall))) {
					blackListModified = true;
				}
				if(blackListModified) {
					// The firewall call comes before "&& result", so it still runs when the allow
					// step has already failed.
					if(blackListedFirewall.size() > 0)
						result = fwp.setIptablesDenyRules(blackListedFirewall) && result;
					else
						result = fwp.cleanIptablesDenyRules() && result;
				}
				
				// Finally set enable-state on firewall if needed.
				if(blackListModified || hasBeenModified) {
					boolean enabled = false;
					if(whiteListedFirewall.size() > 0 || blackListedFirewall.size() > 0)
						enabled = true;
					
					if(fwp.getIptablesOption() != enabled)
						fwp.setIptablesOption(enabled);
				}
				if(!result) {
					Engine engine = Engine.getInstance();
					if(engine != null)
						engine.writeToRevivalLog(5, "Failed to configure Firewall policies", "PolicyManager");
				}

				// A failed call leaves the policy not enforced, so the next enforce call compares
				// again; an exception leaves the flag unchanged.
				setEnforced(result);
			} catch(Exception e) {
				e.printStackTrace();
			}
		} 		
		return isEnforced();
	}
	
	
	/**
	 * Splits on commas, trims each token and drops empty ones, so " a,,b " gives [a, b]. Unlike
	 * the application parser, "*" is kept as it is.
	 */
	private List<String> csvToList(String csvValues) {
		ArrayList<String> list = new ArrayList<String>();
		if(!TextUtils.isEmpty(csvValues)) {
			String tokens[] = csvValues.split(",");
			if(tokens.length > 0) {
				for(int i = 0 ; i < tokens.length ; i++) {
					String value = tokens[i].trim();
					if(!TextUtils.isEmpty(value))
						list.add(value);
				}
			}
		}
		return list;		
	}

}
