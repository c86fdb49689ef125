/*
 * Holds the application blacklist, whitelist and disabled-app policy, and picks which class
 * enforces it. accept builds the subclass backed by the Samsung Knox enterprise APIs when they are
 * available, and this base class otherwise. It adds the policy to the accepted list only if the
 * policy is still valid after parsing. The base parsePolicy always marks the policy invalid, so
 * without Knox no application policy is accepted.
 */
package se.selmerex.revival.plugin.policyenforcement.policies;

import java.util.HashMap;
import java.util.List;

import se.selmerex.revival.Compability;
import se.selmerex.revival.plugin.policyenforcement.DevicePolicyManagerPolicy;
import se.selmerex.revival.plugin.policyenforcement.IPolicyManager;
import se.selmerex.revival.plugin.policyenforcement.Policy;

public class ApplicationPolicy extends DevicePolicyManagerPolicy {
	
	public static final String POLICY_NAME = "application";
	
	/**
	 * Keys looked up in the policy map; each value is a comma-separated list of package names.
	 */
	public static final String BLACKLISTED_APPS = "appblacklist";
	public static final String WHITELISTED_APPS = "appwhitelist";
	public static final String DISABLED_APPS = "disabledapps";
	
	/**
	 * A list stays null when its key is absent, and the Knox subclass then leaves that kind of
	 * entry on the device untouched.
	 */
	protected List<String> blackListedApps = null;
	protected List<String> whiteListedApps = null;
	protected List<String> disabledApps = null;
	
	/**
	 * parsePolicy is called from here, so a subclass override runs before that subclass's own
	 * constructor body and field initializers.
	 */
	protected ApplicationPolicy(IPolicyManager policyManager, HashMap<String,String> availablePolicies) {
		super(policyManager);
		parsePolicy(availablePolicies);
	}
	
	public static void accept(IPolicyManager policyManager, HashMap<String,String> availablePolicies, List<Policy> acceptedPolicies)
	{
		ApplicationPolicy policy = null;
		if(Compability.isSamsungKnoxAvailable(policyManager.getContext())) {
			 policy = new ApplicationPolicyAES(policyManager,availablePolicies);
		} else {
			policy = new ApplicationPolicy(policyManager,availablePolicies);
		}
		if(policy.isValid())
			acceptedPolicies.add(policy);	
	}
	
	
	protected void parsePolicy(HashMap<String,String> availablePolicies) {
		// Only supported through Samsung Knox
		setInvalid();
	}
	

	@Override
	public String getName() {
		return POLICY_NAME;
	}
	
	@Override
	public String getTitle() {
		return "Application policy";
	}

	@Override
	public String getNotificationText() {
		return "";
	}

	@Override
	public boolean enforce() {
		setEnforced(true);
		return isEnforced();
	}

	@Override
	public boolean drop() {
		setDropped();
		return isDropped();
	}
	
}
