package se.selmerex.revival.core;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import se.selmerex.revival.IRevivalMessage;
import se.selmerex.revival.RevivalException;
import se.selmerex.revival.RevivalIdentifier;
import se.selmerex.revival.plugin.IRevivalPlugin;
import se.selmerex.revival.plugin.IRevivalPluginManager;
import se.selmerex.revival.plugin.PluginSettings;

/**
 * Revival plugin management.
 * This class loads, unloads, finds and queues messages to specific plugins.
 *
 */
public class PluginManager implements Cloneable {

	private ArrayList<PluginHost> pluginHosts = null;

	private Engine engine = null;
	
	private boolean isReadonly = false;
	
	/**
	 * Constructor.
	 * 
	 * @param engine The engine host.
	 */
	public PluginManager(Engine engine) {
		this.engine = engine;
	}
	
	/**
	 * Initialize.
	 * 
	 * @return Boolean True on success else false.
	 */
	public boolean initialize() {
		
		// Stops and discards any loaded hosts first, so initializing again leaves an empty host
		// list.
		this.uninitialize();
		this.pluginHosts = new ArrayList<PluginHost>();
		
		return true;
	}
	
	/**
	 * Uninitialize.
	 */
	public void uninitialize() {
		
		this.stopAllPlugins();
		// The host list stays null until initialize runs again. loadPlugin needs an initialized
		// list to add hosts to.
		this.pluginHosts = null;
	}
	
	/**
	 * Set the Plugin Manager as read-only.
	 */
	public void setReadonly() {
		this.isReadonly = true;
	}
	
	/**
	 * Returns whether the Plugin Manager can be written to or not.
	 */
	public boolean isReadonly() {
		return this.isReadonly;
	}
	
	/**
	 * Start all plugins.
	 */
	public void startAllPlugins() {
		
		if (this.pluginHosts != null) {
			for (PluginHost ph : this.pluginHosts) {
				startPlugin(ph);
			}
		}
	}
	
	/**
	 * Stop all plugins.
	 */
	public void stopAllPlugins() {
		
		if (this.pluginHosts != null) {
			for (PluginHost ph : this.pluginHosts) {
				if(ph.isPluginStarted() == true) {
					stopPlugin(ph);
				}
			}
			// Clearing unloads every host, including those whose plugin was not started and so got
			// no stop call.
			this.pluginHosts.clear();
		}
	}
	
	/** 
	 * Gets a remote interface to the plugin manager.
	 * 
	 * @return IRevivalPluginManager Remote interface.
	 */
	IRevivalPluginManager getRemoteInterface() {
		// The returned stub reads the live host list on each call.
		return new IRevivalPluginManager.Stub() {

			public List<IRevivalPlugin> getPlugins() throws RemoteException {
				List<IRevivalPlugin> list = new ArrayList<IRevivalPlugin>();
				
				for(PluginHost ph : PluginManager.this.pluginHosts) {
					list.add(ph.getPlugin());
				}
				
				return list;
			}
			
			public boolean isReadonly() {
				return PluginManager.this.isReadonly();
			}
			
		};
	}
	
	/**
	 * Load plugin by plugin class name.
	 * 
	 * @param pluginClassName
	 * @return The plugin host.
	 */
	public PluginHost loadPlugin(
		String pluginClassName, boolean start) 
			throws RevivalException {
		PluginHost ph = null;
		try {
			ph = this.loadPlugin(Class.forName(pluginClassName), start);
		} catch(ClassNotFoundException e) {
			throw new RevivalException(e);
		}
		return ph;
	}
	
	/**
	 * Load plugin.
	 * 
	 * @param pluginClass The plugin to be loaded.
	 * @param start true If the plugin shall be started as well, else false.
	 */
	public PluginHost loadPlugin(Class<?> pluginClass, boolean start) 
			throws RevivalException {
		Object instance;
		PluginHost ph = null;
		IRevivalPlugin plugin = null;
		
		try {
			// Needs a public no-argument constructor. Every exception in this block, including the
			// RevivalExceptions thrown inside it, leaves wrapped in a new RevivalException.
			instance = pluginClass.newInstance();
			
			if (instance != null) {
				if ((instance instanceof IRevivalPlugin) == false) {
					throw new RevivalException(
						"Mandatory Revival plugin interface not implemented. Can not load plugin");
				} 
				
				plugin = (IRevivalPlugin)instance;
				if(isPluginEnabled(plugin)) {
					// If a plugin with the same id is already loaded, the existing host is
					// returned. The new instance is dropped and never started.
					ph = this.findPluginById(plugin.getId());
					if(ph == null) {
						ph = new PluginHost(plugin, this);
						if (start) {
							// A host whose start fails is not added, and null is returned.
							if (startPlugin(ph) == false) {
								ph = null;
							}
						}
						if(ph != null) {
							pluginHosts.add(ph);
						}
					}
				} else {
					throw new RevivalException("Can not load Plugin '" +
						plugin.getFriendlyName() + "'. Plugin is disabled.");
				}
			} 
		} catch (Exception e) {
			throw new RevivalException(e);
		}
		
		return ph;
	}
	
	/**
	 * Start plugin.
	 * 
	 * @param pluginHost The plugin to start.
	 */
	public boolean startPlugin(PluginHost pluginHost) {
		boolean started = false;
		
		if (pluginHost == null) {
			return started;
		}
		
		started = pluginHost.startPlugin();
		
		/**
		 * Log start.
		 */
		logPluginEvent(pluginHost, true, started);
		
		return started;
	}
	
	/**
	 * Stop plugin.
	 * 
	 * @param pluginHost The plugin to stop.
	 */
	public boolean stopPlugin(PluginHost pluginHost) {		
		boolean stopped = false;
		
		if(pluginHost == null) {
			return stopped;
		}
		
		stopped = pluginHost.stopPlugin();
		
		/**
		 * Log stop.
		 */
		logPluginEvent(pluginHost, false, stopped);
		
		return stopped;
	}
	
	/**
	 * Get the Engine host.
	 * 
	 * @return Engine class
	 */
	public Engine getEngine() {
		return engine;
	}
	
	/**
	 * Gets a list of the available plugins.
	 * 
	 * @return Array of loaded plugins.
	 */
	public IRevivalPlugin[] getPlugins() {
		ArrayList<IRevivalPlugin> plugins = new ArrayList<IRevivalPlugin>();
		for(PluginHost ph : this.pluginHosts) {
			plugins.add(ph.getPlugin());
		}
		return plugins.toArray(new IRevivalPlugin[plugins.size()]);
	}
	
	/**
	 * Finds a plugin by id.
	 * 
	 * @param pluginId The id of the plugin to find.
	 * @return The found plugin host, or null if no such plugin exist.
	 */
	public PluginHost findPluginById(UUID pluginId) {
		if(this.pluginHosts != null) {
			for(PluginHost ph : this.pluginHosts) {
				if(ph.getPluginId().equals(pluginId)) {
					return ph;
				}
			}
		}
		return null;
	}
	
	/**
	 * Finds a plugin by id.
	 * 
	 * @param pluginId The id of the plugin to find.
	 * @return The found plugin host, or null if no such plugin exist.
	 */
	public PluginHost findPluginById(String pluginId) {
		// UUID.fromString throws IllegalArgumentException on a string that is not a UUID.
		return this.findPluginById(UUID.fromString(pluginId));
	}
	
	/**
	 * Forward a message to the inbound queue of its destination plugin,
	 * or to all plugins when the message is a broadcast.
	 * 
	 * @param msg Message.
	 */
	public boolean forwardMessage(IRevivalMessage msg) {
		boolean queued = false;
		PluginHost ph = null;
		
		if (msg == null) {
			return queued;
		}
		// Any exception is dropped, and the result keeps whatever value was set before it.
		try {
			UUID dest = msg.getDestination();
			/**
			 * Check whether message should be broadcasted or not
			 */
			if( !dest.equals(RevivalIdentifier.ALL_PLUGINS) ) {
				// False when no host has this id or its queue refuses the message. Only a
				// successful forward is logged.
				ph = findPluginById(dest);
				if(ph != null) {
					queued = ph.getInQueue().putMessage(msg);
				}
				if (queued == true) {
					getEngine().writeToRevivalLog(1, 
						"Forwarded message with verb \"" + msg.getVerb() + "\" to " + 
						ph.getPlugin().getFriendlyName());
				}
			} else {
				// Reports true whatever each queue returns.
				for( PluginHost pluginHost : this.pluginHosts ) {
					pluginHost.getInQueue().putMessage(msg);
				}
				getEngine().writeToRevivalLog(1, 
					"Broadcasted message with verb \"" + msg.getVerb() + "\"");
				queued = true;
			}
		} catch (Exception e) {
		}
		
		return queued;
	}
	
	/**
	 * Find plugin settings for a particular plugin id.
	 * @param pluginId The plugin id.
	 * @return The plugin settings or null if no settings for the plugin exists.
	 */
	public PluginSettings findPluginSettings(String pluginId) {
		PluginSettings ps = null;
		
		EngineSettings es = this.engine.getSettings();
		if( es != null ) {
			if( es.pluginSettings != null ) {
				for( PluginSettings pss : es.pluginSettings ) {
					if( pss.equals(pluginId)) {
						ps = pss;
						break;
					}
				}
			}
		}
		
		return ps;
	}
	
	/**
	 * Determine whether the plugin is enabled or not
	 * based on the information found in the respective
	 * plugin settings.
	 * @param plugin
	 * @return true if enabled or no settings exist, else false.
	 */
	private boolean isPluginEnabled(IRevivalPlugin plugin) {
		// The plugin counts as enabled when no settings exist or the lookup throws
		// RemoteException.
		boolean isEnabled = true;
		try {
			PluginSettings ps = this.findPluginSettings(plugin.getId());
			if( ps != null ) {
				isEnabled = ps.isEnabled();
			}
		} catch (RemoteException e) {}
		
		return isEnabled;
	}
	
	@Override
    protected Object clone() {
		PluginManager manager = new PluginManager(this.engine);
		if (manager != null && manager.initialize() == true) {
			// ArrayList.clone copies the list, not the hosts. Both managers therefore share the
			// same PluginHost objects, and starting or stopping through one affects the other.
			manager.pluginHosts = (ArrayList<PluginHost>)this.pluginHosts.clone();
		}
    	return manager;
    }
	
	/*
	 * Log plugin start and stop events.
	 */
	private void logPluginEvent(PluginHost pluginHost, boolean start, boolean status) {
		
		StringBuffer strBuf = new StringBuffer();
		
		IRevivalPlugin plugin = pluginHost.getPlugin();
		
		try {
			// Produces, for example, Plugin "Name" (description) [version v] started, or failed to
			// start. A stop logs unloaded or failed to unload instead.
			if (start) {
				strBuf.append("Plugin \"" + plugin.getFriendlyName() + 
					"\" (" + plugin.getDescription() + ") [version " + plugin.getVersion() +
					"] ");
				if (status) {
					strBuf.append("started");
				} else {
						strBuf.append("failed to start");
				}
			} else {
				strBuf.append("Plugin \"" + plugin.getFriendlyName() + "\" ");
				if (status) {
					strBuf.append("unloaded");
				} else {
						strBuf.append("failed to unload");
				}
			}
			// Logged with severity 5 under the source "Plugin Manager".
			engine.writeToRevivalLog(5, strBuf.toString(), "Plugin Manager");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
