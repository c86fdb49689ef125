/*
 * Wraps one plugin, giving it its own inbound queue and access to the engine. The queue hands
 * messages back to this host through `onRevivalMessage`, which passes them to the listener the
 * plugin registered. Outgoing messages go through `putMessage` to the engine reached via
 * `pluginManager`. `setPlugin` must run before starting, because it sets the plugin id that keys
 * the queue lock and `findPluginById` lookups. Starting starts queue processing only after the
 * plugin reports success; stopping halts the queue before asking the plugin to stop.
 */
package se.selmerex.revival.core;

import android.content.Context;
import android.os.RemoteException;

import java.util.UUID;

import se.selmerex.revival.IRevivalMessage;
import se.selmerex.revival.OnRevivalMessageListener;
import se.selmerex.revival.RevivalMessageQueue;
import se.selmerex.revival.plugin.IRevivalOutQueue;
import se.selmerex.revival.plugin.IRevivalPlugin;
import se.selmerex.revival.plugin.IRevivalPluginHost;
import se.selmerex.revival.plugin.OnRevivalPluginHostReady;
import se.selmerex.revival.plugin.PluginSettings;

public class PluginHost implements IRevivalPluginHost, OnRevivalMessageListener, IRevivalOutQueue
{
	private IRevivalPlugin plugin = null;
	
	/**
	 * This member variable will be R/O from plugins.
	 * It will be set to true or false when the plugin responds successfully
	 * to start/stop commands.
	 */
	private boolean isPluginStarted = false;
	
	/**
	 * Each plugin will have its own inbound queue.
	 */
	private RevivalMessageQueue inQueue = null;
	
	/**
	 * Listener receiving the messages delivered through the inbound queue.
	 */
	private OnRevivalMessageListener pluginMessageListener = null;
	
	/**
	 * An internal reference will be made in order for the plugin
	 * to communicate with the Engine host.
	 */
	private PluginManager pluginManager = null;
	
	/**
	 * In order to populate a plugin id to this host instance.
	 */
	private UUID pluginId = null;
	
	public PluginHost() {
		/**
		 * Create Inbound queue.
		 */
		this.inQueue = new RevivalMessageQueue(this);		
	}
	
	public PluginHost(IRevivalPlugin plugin, PluginManager pluginManager) {
		// `this()` runs first so that `inQueue` exists before `setPlugin` sets its lock id.
		this();
		this.setPlugin(plugin);
		this.setPluginManager(pluginManager);
	}
	
	public void setPlugin(IRevivalPlugin plugin) {
		// The plugin field is assigned even when the argument is null, but `pluginId` then keeps
		// its previous value.
		if((this.plugin = plugin) != null) {
			try {
				// `getId()` must be in UUID text form. If it is not, the exception is swallowed,
				// so the queue lock is not set and the ready callback is skipped.
				this.pluginId = UUID.fromString(plugin.getId());
				this.inQueue.setQueueLockId(this.pluginId);
				if( plugin instanceof OnRevivalPluginHostReady ) {
					((OnRevivalPluginHostReady) plugin).onRevivalPluginHostReady(this);
				}
			} catch(Exception e) { }			
		}
	}
	
	public void setPluginManager(PluginManager pluginManager) {
		this.pluginManager = pluginManager;
	}
	
	public IRevivalPlugin getPlugin() { return this.plugin; }
	
	public RevivalMessageQueue getInQueue() { return this.inQueue; }
	
	public boolean isPluginStarted() { return this.isPluginStarted; }
	
	public UUID getPluginId() { return this.pluginId; }
	
	public boolean startPlugin() {
		boolean pluginStartedSuccessfully = false;
		// The check lets this run only while the plugin is not started, so a second call returns
		// false.
		if( this.plugin != null && this.isPluginStarted == false) {
			try {
				// If `start()` throws, `isPluginStarted` keeps false and queue processing is not
				// started.
				if( (this.isPluginStarted = this.plugin.start()) == true ) {
					this.inQueue.startMessageProcessing();
				}
			} catch(Exception e) { }
			pluginStartedSuccessfully = this.isPluginStarted;
		}
		return pluginStartedSuccessfully;
	}
	
	public boolean stopPlugin() {
		boolean pluginStoppedSuccessfully = false;
		if( this.plugin != null && this.isPluginStarted == true ) {
			try {
				// The queue stops before the plugin does. If `stop()` returns false, the queue
				// stays stopped while the host still reports the plugin as started.
				this.inQueue.stopMessageProcessing();
				this.isPluginStarted = !this.plugin.stop();
			} catch(Exception e) { }
			pluginStoppedSuccessfully = !this.isPluginStarted;
		}
		
		return pluginStoppedSuccessfully;
	}
	
	/**
	 * ===============================================================
	 * === IRevivalPluginHost Interface Implementation ===============
	 * ===============================================================
	 */
	public void setOnRevivalMessageListener(OnRevivalMessageListener listener) {
		this.pluginMessageListener = listener;
	}
	
	public IRevivalOutQueue getOutQueue() {
		return this;
	}
	
	public Context getContext() {
		// This requires that a plugin manager has been set; otherwise the call fails with a
		// `NullPointerException`.
		return this.pluginManager.getEngine().getContext();
	}
	
	public IRevivalMessage waitForReplyMessage(UUID messageId, long millisecondsTimeout) {
		return this.inQueue.waitForReplyMessage(messageId, millisecondsTimeout);
	}
	
	public Object getEnvironmentInfo(int infoId) { 
		return this.pluginManager.getEngine().getEnvironmentInfo(infoId);
	}
	
	public PluginSettings getSettings() {
		PluginSettings settings = null;
		try {
			// A `RemoteException` from `getId()` is swallowed, and the result is then null.
			settings = this.pluginManager.findPluginSettings(
				this.plugin.getId());
		} catch (RemoteException e) {}
		return settings;
	}
	
	public void writeToLog(int severity, String message) {
		try {
			// An empty source is logged when no plugin is set.
			String source = "";
			if( this.plugin != null ) {
				source = this.plugin.getFriendlyName();
			}
			this.pluginManager.getEngine().writeToRevivalLog(
				severity, message, source);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * ===============================================================
	 * === OnRevivalMessageListener Interface Implementation =========
	 * ===============================================================
	 */
	public void onRevivalMessage(IRevivalMessage message) {
		// Messages are dropped when the plugin has not registered a listener.
		if( this.pluginMessageListener != null ) {
			this.pluginMessageListener.onRevivalMessage(message);
		}
	}

	/**
	 * ===============================================================
	 * === IRevivalOutQueue Interface Implementation =================
	 * ===============================================================
	 */
	public IRevivalMessage createMessage() {
		IRevivalMessage message = null;
		if( this.plugin != null ) {
			// The message is created with this host's plugin id. When no plugin is set, the result
			// is null.
			message = new RevivalMessage(this.pluginId);
		}
		return message;
	}

	public boolean putMessage(IRevivalMessage message) {
		boolean messageRouted = false;
		// Returns false without routing when no manager is set.
		if( this.pluginManager != null ) {
			messageRouted = 
				this.pluginManager.getEngine().routeMessage(message);
		}
		return messageRouted;
	}

	public boolean putMessageToWaitForReply(IRevivalMessage message) {
		// If the queue does not accept the id (null result), the message is not sent and false is
		// returned. The caller then passes the same id to `waitForReplyMessage`.
		boolean messageRouted = false;
		// Register the message id as awaiting a reply before routing it.
		if( this.inQueue.prePopulateWaitingReply(message.getMessageId()) != null ) {
			messageRouted = 
				this.pluginManager.getEngine().routeMessage(message);
		}
		
		return messageRouted;
	}
}
