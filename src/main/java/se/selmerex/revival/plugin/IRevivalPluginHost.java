/*
 * Declares what a host offers a plugin: its Android Context, the outgoing queue, the plugin's
 * settings, environment lookups, a message listener hook, logging, and a wait for a reply by
 * message id with a timeout.
 */
package se.selmerex.revival.plugin;

import android.content.Context;

import java.util.UUID;

import se.selmerex.revival.IRevivalMessage;
import se.selmerex.revival.OnRevivalMessageListener;

public interface IRevivalPluginHost {
	
	Context getContext();
	
	IRevivalOutQueue getOutQueue();
	
	PluginSettings getSettings();
	
	IRevivalMessage waitForReplyMessage(UUID id, long timeout);
	
	Object getEnvironmentInfo(int What);
	
	void setOnRevivalMessageListener(OnRevivalMessageListener listener);
	
	void writeToLog(int type, String message);
	
}
