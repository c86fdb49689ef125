/*
 * Callback type that hands an IRevivalPluginHost to whatever implements it.
 */
package se.selmerex.revival.plugin;

public interface OnRevivalPluginHostReady {
	
	void onRevivalPluginHostReady(IRevivalPluginHost host);
	
}
