/*
 * Declares the outgoing message queue: create a message, then enqueue it either plainly or as one
 * awaiting a reply.
 */
package se.selmerex.revival.plugin;

import se.selmerex.revival.IRevivalMessage;

public interface IRevivalOutQueue {
	IRevivalMessage createMessage();
	
	boolean putMessage(IRevivalMessage message);
	
	boolean putMessageToWaitForReply(IRevivalMessage waitingForReplyMessage);
}
