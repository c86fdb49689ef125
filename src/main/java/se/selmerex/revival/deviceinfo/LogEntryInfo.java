package se.selmerex.revival.deviceinfo;

/**
 * Structure used for holding log schedule, start time
 * and name of the entry for a particular device info node.
 */

public final class LogEntryInfo {

	/**
	 * Name of the DeviceInfoNode.
	 */

	public String name;

	/**
	 * Count of the number of milliseconds that have elapsed since the January 1, 1970 when the node was sampled.
	 */

	public long started;

	/**
	 * Control attributes bitfield.
	 */

	public int attributes;

	/**
	 * The interval in milliseconds by which the device info logging of this node has been set to repeat.
	 * If this variable equals 0, no sampling will be performed.
	 */

	public int sampleFreq;

	/**
	 * The interval in milliseconds by which the device info node logs have been set to be delivered to the host.
	 * Note that the sampleFreq and the deliveryFreq can be different.
	 */

	public int deliveryFreq;

	/**
	 * The number of milliseconds elapsed since this node was last sampled.
	 * This value is valid only if sampleFreq is > 0
	 */

	public int elapsedSample;
	/**
	 * The number of milliseconds elapsed since this node was last delivered to the Host.
	 * This value is valid only if deliveryFreq is > 0
	 */

	public int elapsedDelivery;

}
