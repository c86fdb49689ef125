/*
 * Deployment source that fetches a device policy and passes it to the policy enforcement agent.
 * prepare queues a GetPolicy request carrying the source id, onPrepareResponse keeps the
 * devicepolicy element from the reply, postPrepare queues an internal PrepareNext message carrying
 * this object, and deploy sends the stored element to the agent and waits for its answer.
 * policyElement is the state shared between the response handler and deploy, so deploy fails with
 * "Policy information not available" unless a usable response was handled first.
 */
package se.selmerex.revival.plugin.deployment;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.selmerex.revival.IRevivalMessage;
import se.selmerex.revival.RevivalIdentifier;
import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.core.dm.DeviceAdminCreator;
import se.selmerex.revival.plugin.IRevivalOutQueue;
import se.selmerex.revival.plugin.IRevivalPluginHost;
import se.selmerex.util.Xml;

/**
 * Policy source.
 */
public class Policy extends DeploySource {
	
	/**
	 * Set by onPrepareResponse; stays null until then, or when the reply holds no devicepolicy
	 * element.
	 */
	private Element policyElement = null; 
	
	/**
	 * Creates a new policy source for a deployment.
	 */
	public Policy() {
		super(DeploySource.DEPLOY_SOURCE_POLICY);
	}
	
	@Override
	public void prepare() {
		// Without a deployment or an out queue, nothing is queued.
		if (deployment != null) {
			IRevivalOutQueue deployOutQueue = deployment.getOutQueue();
			if (deployOutQueue != null) {
				IRevivalMessage message = deployOutQueue.createMessage();
				message.setVerb("GetPolicy");
                message.setDestination(deployment.deploymentSource);
                message.setWantReply(true);
                message.setPayload("<policy id=\"" + id + "\"/>", -1, 0);
                // The outgoing message id is recorded as the reply id before the message is
                // queued.
                setReplyToId(message.getMessageId());
                deployOutQueue.putMessage(message);
			}
		}
	}
	
	@Override
	public void postPrepare() {
		// Tell itself to prepare the next source
		IRevivalOutQueue deployOutQueue = deployment.getOutQueue();
		if (deployOutQueue != null) {
			IRevivalMessage message = deployOutQueue.createMessage();
			message.setVerb("PrepareNext");
			// The destination is the message's own source, so the message is addressed back to its
			// sender.
			message.setDestination(message.getSource());
			message.setInternalMessage(true);
			message.setWantReply(false);
			message.setPayload(this, 0, 3);
			deployOutQueue.putMessage(message);
		}
	}	
	
	@Override
	public void deploy() {
		IRevivalPluginHost pluginHost = deployment.getPluginHost();
		try {
			// Make sure Device Admin is available
			Context context = deployment.getContext();
			DeviceAdmin deviceAdmin = DeviceAdminCreator.newInstance(context);
			// This is checked before policyElement, so a device without device admin support
			// reports that error even when a policy was received.
			if (!deviceAdmin.isDeviceAdminAvailable())
				throw new Exception("Device does not support device policies");
			if (policyElement == null)
				throw new Exception("Policy information not available");
			// At least one nested policy element is required, but the whole devicepolicy element
			// is what gets sent.
			NodeList policyNodeElements = policyElement.getElementsByTagName("policy");
			if (policyNodeElements.getLength() == 0)
				throw new Exception("No policies to set");
			// Set the policy through the policy agent
			IRevivalOutQueue outQueue = pluginHost.getOutQueue();
			IRevivalMessage message = outQueue.createMessage();
			message.setVerb("setpolicy");
			message.setDestination(RevivalIdentifier.POLICY_ENFORCEMENT);
			message.setRetryCount(0);
			message.setWantReply(true);
			message.setInternalMessage(true);
			message.setPayload(policyElement, 0, 3);
			outQueue.putMessageToWaitForReply(message);
			// Blocks for up to 5000 ms; a null reply is treated as failure below.
			message = pluginHost.waitForReplyMessage(message.getMessageId(), 5000L);
			// Only a result code of 1 counts as success.
			boolean success = message != null && message.getMessageResult() == 1;
			if (!success) {
				// Failed to set policy
				Exception e = message != null && message.getPayloadFormat() == 3 ? (Exception)message.getPayload() : new Exception("Failed to set policy");
				throw e;
			}
		}
		catch (Exception e) {
			setError(-1, e.getMessage());
		}
		finally {
			// Runs on success and on failure, so the source is always marked deployed, after
			// setError has recorded any failure.
			setDeployed();
		}
	}
    
    @Override
    public void postDeploy() {
    }
    
    @Override
    public void onPrepareResponse(Element policyElement) {
    	// Identify the policy for this deployment
    	this.policyElement = Xml.findFirstElementByName("devicepolicy", policyElement);
    	if (this.policyElement == null) {
    		// Marks the source prepared with error code -1; on success this method makes no
    		// setPrepared call.
    		setPrepared(-1, "Policy contains invalid parameters");
    	}
    }
}
