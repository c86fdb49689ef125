/*
 * Web content policy that cannot stand alone: the base parsePolicy marks it invalid, so accept
 * only adds a policy when the vendor SDK and version checks select WebContentPolicyAES. That
 * subclass's validity then decides. enforce and drop only set their flags.
 */
package se.selmerex.revival.plugin.policyenforcement.policies;

import java.util.HashMap;
import java.util.List;

import se.selmerex.revival.Compability;
import se.selmerex.revival.plugin.policyenforcement.DevicePolicyManagerPolicy;
import se.selmerex.revival.plugin.policyenforcement.IPolicyManager;
import se.selmerex.revival.plugin.policyenforcement.Policy;
import se.selmerex.util.SamsungKnox;

public class WebContentPolicy extends DevicePolicyManagerPolicy {

	public static final String POLICY_NAME = "webcontent";
	public static final String BLACKLISTED_URLS = "urlblacklist";	
	protected List<String> blackListedUrls = null;

	protected WebContentPolicy(IPolicyManager parent, HashMap<String, String> parts) {
		super(parent);
		// Because parsePolicy is overridable and called here, a subclass override runs before that
		// subclass's own field initializers.
		parsePolicy(parts);
	}

	/**
	 * Accepts incoming policy to see if it is applicable for this system.
	 */
	public static void accept(IPolicyManager parent, HashMap<String, String> parts, List<Policy> policyList) {
		final WebContentPolicy policy;
		// Both the availability check and the SDK version query must pass to build the subclass.
		if(Compability.isSamsungKnoxAvailable(parent.getContext()) && SamsungKnox.querySupportedSdkVersion("ENTERPRISE_SDK_VERSION_3")) {
			policy = new WebContentPolicyAES(parent, parts);
		} else {
			policy = new WebContentPolicy(parent, parts);
		}
		if (policy.isValid()) {
			policyList.add(policy);
		}
	}

	@Override
	public String getName() {
		return POLICY_NAME;
	}

	@Override
	public String getTitle() {
		return "Web content policy";
	}

	@Override
	public String getNotificationText() {
		return "";
	}
	
	protected void parsePolicy(HashMap<String, String> parts){
		// Do not accept this policy since this phone needs the AES support
		setInvalid();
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
