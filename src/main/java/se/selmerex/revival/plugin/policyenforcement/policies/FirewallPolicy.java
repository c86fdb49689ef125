/*
 * Holds the firewall allow and deny rule policy, and picks which class enforces it. accept uses
 * the Knox-backed subclass only when the Knox enterprise APIs are present and the device reports
 * support for ENTERPRISE_SDK_VERSION_2; otherwise it uses this base class. The policy joins the
 * accepted list only if it is valid after parsing. The base parsePolicy always marks it invalid,
 * so without that support no firewall policy is accepted.
 */
package se.selmerex.revival.plugin.policyenforcement.policies;

import java.util.HashMap;
import java.util.List;

import se.selmerex.revival.Compability;
import se.selmerex.revival.plugin.policyenforcement.DevicePolicyManagerPolicy;
import se.selmerex.revival.plugin.policyenforcement.IPolicyManager;
import se.selmerex.revival.plugin.policyenforcement.Policy;
import se.selmerex.util.SamsungKnox;

public class FirewallPolicy extends DevicePolicyManagerPolicy {
	
	
	public static final String POLICY_NAME = "firewall";
	/**
	 * Map keys whose values are comma-separated rule strings handed to the firewall unchanged.
	 */
	public static final String WHITELISTED_FIREWALL = "firewallwhitelist";
	public static final String BLACKLISTED_FIREWALL = "firewallblacklist";

	/**
	 * Null means the key was absent from the map.
	 */
	protected List<String> whiteListedFirewall = null;
	protected List<String> blackListedFirewall = null;
	
	/**
	 * parsePolicy runs from here, so a subclass override runs before that subclass's own
	 * constructor body.
	 */
	protected FirewallPolicy(IPolicyManager policyManager, HashMap<String,String> availablePolicies) {
		super(policyManager);
		parsePolicy(availablePolicies);
	}
	
	public static void accept(IPolicyManager policyManager, HashMap<String,String> availablePolicies, List<Policy> acceptedPolicies)
	{
		FirewallPolicy policy = null;
		if(Compability.isSamsungKnoxAvailable(policyManager.getContext()) && SamsungKnox.querySupportedSdkVersion("ENTERPRISE_SDK_VERSION_2")){
			 policy = new FirewallPolicyAES(policyManager,availablePolicies);
		} else {
			policy = new FirewallPolicy(policyManager,availablePolicies);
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
		return "Firewall policy";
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
