package se.selmerex.revival.core;

import android.os.IBinder;
import android.os.RemoteException;

import se.selmerex.revival.OnRevivalMessageListener;
import se.selmerex.revival.plugin.IRevivalPlugin;
import se.selmerex.revival.plugin.IRevivalPluginHost;
import se.selmerex.revival.plugin.OnRevivalPluginHostReady;

/**
 * Abstract base class of a Revival Plugin
 */
public abstract class RevivalPlugin implements IRevivalPlugin,
		OnRevivalPluginHostReady, OnRevivalMessageListener {

	/**
	 * Constructor
	 */
	protected RevivalPlugin() {
	}

	/**
	 * AIDL stub that forwards each remote call to this instance, so subclasses override the plain
	 * methods, not the stub.
	 */
	private IRevivalPlugin revivalPlugin = new Stub() {
		@Override
		public boolean stop() throws RemoteException {
			return RevivalPlugin.this.stop();
		}

		@Override
		public boolean start() throws RemoteException {
			return RevivalPlugin.this.start();
		}

		@Override
		public String getVersion() throws RemoteException {
			return RevivalPlugin.this.getVersion();
		}

		@Override
		public String getId() throws RemoteException {
			return RevivalPlugin.this.getId();
		}

		@Override
		public String getFriendlyName() throws RemoteException {
			return RevivalPlugin.this.getFriendlyName();
		}

		@Override
		public String getFriendlyNameLocalized() throws RemoteException {
			return RevivalPlugin.this.getFriendlyNameLocalized();
		}

		@Override
		public String getDescription() throws RemoteException {
			return RevivalPlugin.this.getDescription();
		}
	};

	/**
	 * Get the AIDL stub that forwards its calls to this plugin.
	 * 
	 * @return an AIDL stub
	 */
	public IRevivalPlugin getRemoteInterface() {
		// The same stub instance is returned for the plugin's lifetime.
		return revivalPlugin;
	}

	/**
	 * Get the current plugin host
	 * 
	 * @return an instance of IRevivalPluginHost or null
	 */
	public IRevivalPluginHost getPluginHost() {
		return pluginHost;
	}

	/**
	 * Called when the plugin is started
	 * 
	 * @return true on success
	 * @see IRevivalPlugin#start()
	 */
	@Override
	public boolean start() {
		// By default start and stop succeed without doing anything.
		return true;
	}

	/**
	 * Called when the plugin is stopped
	 * 
	 * @return true on success
	 * @see IRevivalPlugin#stop()
	 */
	@Override
	public boolean stop() {
		return true;
	}

	/**
	 * Null until onRevivalPluginHostReady is called.
	 */
	protected IRevivalPluginHost pluginHost = null;

	/**
	 * Called when the plugin is registered
	 * 
	 * @param pluginHost the host this plugin is registered with
	 */
	@Override
	public void onRevivalPluginHostReady(IRevivalPluginHost pluginHost) {
		this.pluginHost = pluginHost;
		// Registers this plugin to receive messages from the host. A null host throws
		// NullPointerException here.
		this.pluginHost.setOnRevivalMessageListener(this);
	}

	@Override
	public IBinder asBinder() {
		// An AIDL Stub is a Binder, so this cast holds; it is the same object getRemoteInterface
		// returns.
		return (IBinder) revivalPlugin;
	}
}
