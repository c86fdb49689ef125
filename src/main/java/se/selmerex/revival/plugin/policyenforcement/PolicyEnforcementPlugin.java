/*
 * Plugin that owns the PolicyManager and drives it from engine messages: start creates and
 * initializes it and records registration, and stop uninitializes it. Incoming verbs map to
 * enforcing, dropping, applying policies or permission grant states, and registration changes;
 * when the sender wants a reply, one is posted with the outcome.
 */
package se.selmerex.revival.plugin.policyenforcement;

import android.os.RemoteException;

import se.selmerex.revival.IRevivalMessage;
import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.RevivalException;
import se.selmerex.revival.core.Engine;
import se.selmerex.revival.core.RevivalPlugin;
import se.selmerex.revival.plugin.IRevivalOutQueue;
import se.selmerex.util.Util;

public class PolicyEnforcementPlugin extends RevivalPlugin {
	
	private static PolicyEnforcementPlugin instance = null;
	
	private PolicyManager policyManager = null;
	
	public PolicyEnforcementPlugin() {
		// The most recently constructed plugin becomes the static instance that getPolicyManager
		// reads.
		PolicyEnforcementPlugin.instance = this;
	}

	public synchronized static PolicyManager getPolicyManager() {
		// Null when no plugin has been constructed, or before start has created the manager.
		return (instance != null ? instance.policyManager : null);
	}
	
	@Override
	public String getDescription() throws RemoteException {
		return ResourceLocator.getString("policy_enforcement_description");
	}

	@Override
	public String getFriendlyName() throws RemoteException {
		return "Policy Enforcement";
	}

	@Override
	public String getFriendlyNameLocalized() {
		return ResourceLocator.getString("policy_enforcement");
	}

	@Override
	public String getId() throws RemoteException {
		return "F5A17F7C-4D27-490E-AF7D-0C1EB1458C33";
	}

	@Override
	public String getVersion() throws RemoteException {
		return "5.6.1";
	}

	@Override
	public boolean start() {
		this.policyManager = new PolicyManager(this);
		try {
			this.policyManager.initialize();
		} catch (RevivalException e) {
			// An initialization failure is only logged; start still records registration and
			// returns true.
			this.getPluginHost().writeToLog(5, e.getMessage());
		}
		this.policyManager.setRevivalRegistered(Engine.isRegistered(this.getPluginHost().getContext()));
		return true;
	}

	@Override
	public boolean stop() {
		this.policyManager.uninitialize();
		return true;
	}

	@Override
	public void onRevivalMessage(IRevivalMessage message) {
		Exception exception = null;
		// The verb is lowercased, so matching ignores case; unlisted verbs do nothing but still
		// get a reply if one is wanted.
		String verb = message.getVerb().toLowerCase();
		try {
			if (verb.equals("engineready") || verb.equals("checkindevice")) this.policyManager.enforce();
			else if (verb.equals("checkoutdevice")) this.policyManager.drop();
			else if (verb.equals("setpolicy")) this.policyManager.applyPolicyChainFromMessage(message);
			else if (verb.equals("setpermissionsgrantstate")) this.policyManager.applyPermissionsGrantStateFromMessage(message);
			else if (verb.equals("register")) {
				boolean registered = Util.booleanFromString((String)message.getPayload(), true);
				this.policyManager.setRevivalRegistered(registered);
				// On registration, enforcement is requested with a 3000 argument rather than at
				// once; on unregistration the policies are dropped directly.
				if (registered) this.policyManager.enforce(3000);
				else this.policyManager.drop();
			}
		} catch (Exception e) {
			// Any failure is kept, so the reply sent from finally reports it instead of success.
			exception = e;
		} finally {
			if (message.getWantReply()) this.postReplyToSender(message, exception);
		}
	}

	private void postReplyToSender(IRevivalMessage message, Exception exception) {
		IRevivalOutQueue outQueue = this.getPluginHost().getOutQueue();
		IRevivalMessage replyMessage = outQueue.createMessage();
		replyMessage.setVerb(message.getVerb());
		replyMessage.setDestination(message.getSource());
		replyMessage.setReplyFromMessageId(message.getMessageId());
		// Success replies carry result 1; failures carry result 2 with the exception as payload.
		if (exception == null) replyMessage.setMessageResult(1);
		else
		{
			replyMessage.setMessageResult(2);
			replyMessage.setPayload(exception, 0, 3);
		}
		outQueue.putMessage(replyMessage);
	}
}
