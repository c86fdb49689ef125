package se.selmerex.revival.deviceinfo;

import java.util.Calendar;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.selmerex.archive.ArchiveNode;
import se.selmerex.revival.IRevivalMessage;
import se.selmerex.revival.OnSchedulerEventListener;
import se.selmerex.revival.RevivalIdentifier;
import se.selmerex.revival.Schedule;
import se.selmerex.revival.Scheduler;
import se.selmerex.revival.core.Engine;
import se.selmerex.util.Xml;

/**
 * This class models a device info tree structure.
 * <p>
 * A device info tree is a tree structure representing the state, content etc.
 * of the local RevivalEngine client device. It supports a few fundamental
 * operations; Build, Render, Clear, conversion to XML etc. There are two things to
 * notice about the device info tree classes:
 * <p>
 * 1. <i>The tree is fragmental</i>. A client application can choose to build
 * the entire tree or a single branch. Consequently, rendering and
 * conversion to XML presentation also operate on those (sub)branches
 * that are built.
 * <p>
 * 2. <i>It is context aware</i>. During both building and rendering of the
 * device info tree, platform specific context objects flow from root to
 * the designated end branches, where they will be consulted for platform
 * specific information.
 * <p>
 * A <u>device info node</u> represents a collection of related device information.
 * A device info node is always a part of a device info tree structure.
 * Therefor, every node (except the tree root) holds a reference to its
 * parent and also a collection of references to its children.
 * <p>
 * A <u>device info leaf</u> represents a single unit of device information.
 * A device info leaf is always a part of a device info node.
 * Therefor, every leaf holds a reference to the node which represents its parent.
 *
 * @see DeviceInfoNode
 * @see DeviceInfoLeaf
 */

public class DeviceInfoTree {

	/**
	 * Flag indicating if this device info node should be included in DeviceInfoNodes,
	 * which represent a session event.
	 */

	public static final int DEVINFO_ATTR_INCLUDEONSESSION = 0x01;

	/**
	 * Indicates if device info logging is active for this node.
	 */

	public static final int DEVINFO_ATTR_ISACTIVE = 0x02;

	/**
	 * The start of the scheduling loop, in milliseconds since the epoch.
	 */

	private long scheduleOffset;

	/**
	 * <code>true</code> if a device info delivery is waiting for a session, <code>false</code> if not.
	 */

	private boolean deliveryPending;

	/**
	 * <code>DeviceInfoNode</code> instance representing the particular root node implementation for this platform.
	 */

	private DeviceInfoRoot rootNode;

	/**
	 * <code>Scheduler</code> instance that will perform periodic device info logging.
	 */

	private Scheduler scheduler;

	/**
	 * The constructor always creates the root node, so rootNode is non-null for the life of the
	 * tree unless something outside this constructor sets it.
	 */
	public DeviceInfoTree(Engine engine) {
		scheduleOffset = 0;
		deliveryPending = false;
		rootNode = null;
		scheduler = null;

		rootNode = new DeviceInfoRoot(engine);
	}

	/**
	 * Builds a particular branch of this tree.
	 *
	 * When a branch is built, a new <i>device info node</i> is added at the branch
	 * destination. If the path specifies something which already has been built it has no effect.
	 * <p>
	 * This method is not meant to be called directly by your application.
	 *
	 * @param nodePath an abstract path leading to the node to build.
	 * @return <code>true</code> if the build operation is successful, or <code>false</code> if not.
	 */
	public boolean build(String nodePath) {
		return rootNode.build(nodePath);
	}

	/**
	 *
	 * Pull the specified DeviceInfoNode from the device info tree in order log Device Info location
	 * entries.
	 * <p>
	 * The entry will be logged according to the destination schedule specified in configuration.
	 * <p>
	 * This is a convenience method, it is equivalent to calling <code>dit.build(nodePath, logInfo)</code>.
	 *
	 * @param nodePath the abstract path leading to the node to build.
	 * This string must not end with a <code>Constants.SEPARATOR_CHAR</code>.
	 * @param logInfo <code>true</code> to enable log entries on the built node, otherwise <code>false</code>.
	 * @return <code>true</code> if the build operation is successful, or <code>false</code> if not.
	 * @see se.selmerex.archive.ArchiveTree#findNodeByPath(String)
	 */
	public boolean build(String nodePath, boolean logInfo) {
		// Both intervals start at 0, so this info alone installs no schedule in startLogging.
		LogEntryInfo logEntryInfo = new LogEntryInfo();
		if (logInfo)
			logEntryInfo.attributes |= DEVINFO_ATTR_ISACTIVE;

		return build(nodePath, logEntryInfo);
	}

	/**
	 * Pull the specified DeviceInfoNode from the device info tree in order log Device Info log
	 * entries.
	 * <p>
	 * The entry will be logged according to the destination schedule specified in configuration.
	 *
	 * @param nodePath the abstract path leading to the node to build.
	 * This string must not end with a <code>Constants.SEPARATOR_CHAR</code>.
	 * @param logInfo structure holding the log entry schedule info
	 * @return <code>true</code> if the build operation is successful, or <code>false</code> if not.
	 * @see se.selmerex.archive.ArchiveTree#findNodeByPath(String)
	 */
	@SuppressWarnings("unused")
	public boolean build(String nodePath, LogEntryInfo logInfo) {
		boolean success = false;

		// Log info is attached only when both the build and the lookup succeed. A null logInfo
		// still counts as success.
		if (build(nodePath)) {
			DeviceInfoNode nodeToBuild = (DeviceInfoNode) rootNode.findNodeByPath(nodePath);
			if (nodeToBuild != null) {
				if (logInfo != null) {
					nodeToBuild.setLogEntryInfo(logInfo);
				}
				success = true;
			}
		}
		return success;
	}

	/**
	 * Builds device info nodes based on an XML element. This method is not
	 * meant to be called directly by a client application.
	 *
	 * @param xmlNode <code>org.w3c.dom.Node</code> instance containing the nodes to build.
	 * @return always <code>true</code>.
	 */
	public boolean build(Node xmlNode) {
		NodeList children = xmlNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			// Only element children that have content are considered, and the name is matched
			// case-insensitively. Elements without a path child are skipped, and build results are
			// ignored.
			if (node.getNodeType() == Node.ELEMENT_NODE && node.hasChildNodes()) {
				String name = node.getNodeName().toLowerCase();
				Element element = (Element) node;
				if (name.equals("deviceinfonode")) {
					String path = Xml.stringFromChildElement("path", element);
					if (path != null)
						build(path);
				}
			}
		}

		return true;
	}

	/**
	 * Instructs all nodes which have been built in this device info tree to render their leaf values.
	 * If this method is called before current device info tree build operations has been completed,
	 * the results are undefined.
	 *
	 * This method is not meant to be called directly by your application.
	 */
	public boolean render() {
		return rootNode.render();
	}

	public String toXml() {
		return toXml(null);
	}

	public String toXml(String dataToPrepend) {
		String xml = "";
		if (rootNode != null) {
			// One reference time is used for the whole tree, so every node is serialized against
			// the same instant.
			long refTime = Calendar.getInstance().getTimeInMillis();
			if (dataToPrepend == null) {
				xml = rootNode.toXml(refTime);
			}
			else {
				StringBuilder sb = new StringBuilder(dataToPrepend);
				xml = sb.append(rootNode.toXml(refTime)).toString();
			}
		}
		return xml;
	}

	public boolean isRendered() {
		return rootNode.isRendered();
	}

	public boolean isDeliveryPending() {
		return deliveryPending;
	}

	public boolean hasChildren() {
		return rootNode.hasChildren();
	}

	/**
	 * Logging is stopped first, so schedules installed from the cleared nodes no longer fire.
	 */
	public void clear() {
		stopLogging();
		rootNode.clear();
	}

	public void startLogging() {
		// Any previous schedules are removed first, so a restart never duplicates them. The
		// scheduler and its listener are created once and reused across restarts.
		stopLogging();
		if (scheduler == null) {
			scheduler = new Scheduler(rootNode.getContext());
			scheduler.addListener(new OnSchedulerEventListener() {
				public void onSchedulerEvent(Schedule schedule) {
					runDeviceInfoLog();
				}
			});
		}
		// The start time is taken before the schedules are installed, so the first tick's elapsed
		// time covers the whole wait.
		scheduleOffset = Calendar.getInstance().getTimeInMillis();
		installLogSchedule(rootNode);

		// Logging starts only if at least one template log-entry node has a positive sample or
		// delivery interval. Otherwise no node is notified and the logging flag stays unchanged.
		if (scheduler.getScheduleCount() > 0) {
			notifyLogStatusToNodes(rootNode, true);
			scheduler.start();
			rootNode.setLoggingStarted(true);
			rootNode.getEngine().writeToRevivalLog(3, "Device logging activated");
		}
	}

	public void stopLogging() {
		// Nothing happens when no schedules are installed, so onLoggingEnd only follows a start
		// that actually installed schedules.
		if (scheduler != null && scheduler.getScheduleCount() > 0) {
			scheduler.stop();
			scheduler.removeAllSchedules();
			notifyLogStatusToNodes(rootNode, false);
			rootNode.setLoggingStarted(false);
			rootNode.getEngine().writeToRevivalLog(3, "Device logging deactivated");
		}
	}

	private void installLogSchedule(DeviceInfoNode currentNode) {
		// Only template nodes marked as log entries get schedules, but their children are visited
		// either way.
		if (currentNode.isTemplate() && currentNode.isLogEntry()) {
			LogEntryInfo logInfo = currentNode.getLogInfo();
			if (logInfo != null) {
				if (logInfo.sampleFreq > 0) {
					// Only one schedule exists per interval. Nodes sharing an interval, or one
					// node whose sample and delivery intervals are equal, share the first
					// schedule, which carries the first node's LogEntryInfo.
					if (scheduler.findScheduleByInterval(logInfo.sampleFreq, true) == null) {
						scheduler.installSchedule(logInfo.sampleFreq, logInfo);
					}
				}
				if (logInfo.deliveryFreq > 0) {
					if (scheduler.findScheduleByInterval(logInfo.deliveryFreq, true) == null) {
						scheduler.installSchedule(logInfo.deliveryFreq, logInfo);
					}
				}
			}
		}

		// Every child is cast to DeviceInfoNode, so a child of another ArchiveNode type throws
		// ClassCastException.
		ArchiveNode child = currentNode.getChildNodes();
		while (child != null) {
			installLogSchedule((DeviceInfoNode)child);
			child = child.getNextNode();
		}
	}

	private void notifyLogStatusToNodes(DeviceInfoNode currentNode, boolean loggingBegins) {
		// onLoggingInit reaches every node, and only at start. Begin and end callbacks reach only
		// template log-entry nodes.
		if (loggingBegins) {
			currentNode.onLoggingInit();
		}

		if (currentNode.isTemplate() && currentNode.isLogEntry()) {
			if (loggingBegins) {
				currentNode.onLoggingBegin();
			}
			else {
				currentNode.onLoggingEnd();
			}
		}

		ArchiveNode child = currentNode.getChildNodes();
		while (child != null) {
			notifyLogStatusToNodes((DeviceInfoNode)child, loggingBegins);
			child = child.getNextNode();
		}
	}

	public void deliverDeviceInfo() {
		Engine engine = rootNode.getEngine();
		// Without a session, nothing is sent and the tree is left intact. The pending flag makes
		// the next scheduler tick call this method again.
		if (!Engine.hasSession()) {
			deliveryPending = true;
		}
		else {
			// This locks the same monitor as runDeviceInfoLog, so a scheduler tick and a direct
			// delivery never build or reset the tree at the same time.
			synchronized (this) {
				String xml = toXml();
				if (xml != null) {
					engine.writeToRevivalLog(1, "Delivering device info to host");
					IRevivalMessage message = engine.createMessage();
					message.setVerb("deviceinfo");
					message.setDestination(RevivalIdentifier.SERVER_DEFAULT);
					message.setPayload(xml, -1, 0);
					message.setWantReply(true);
					engine.routeMessage(message);
					// The tree is reset only after the message has been routed, so the payload
					// always reflects the rendered state. A failed XML build leaves the pending
					// flag and rendered nodes as they were.
					deliveryPending = false;
					rootNode.setRendered(false);
					rootNode.dropNonTemplateNodes();
				}
				else {
					engine.writeToRevivalLog(5, "Failed to create xml from device info tree");
				}
			}
		}
	}

	/**
	 * Interval timer callback
	 */

	private void runDeviceInfoLog() {
		synchronized (this) {
			long thisSchedule = Calendar.getInstance().getTimeInMillis();

			// Elapsed time is the gap since the previous tick, or since startLogging for the first
			// tick. For example, ticks at 10000 and 70000 ms give 60000. The cast to int holds
			// gaps of up to 2147483647 ms, about 24.8 days.
			int timeElapsed = (int) (thisSchedule - scheduleOffset);
			rootNode.scheduledRender(timeElapsed);
			// The offset moves only after scheduledRender has consumed the gap, so every tick
			// measures from the one before it.
			scheduleOffset = thisSchedule;

			// This also retries a delivery that an earlier call deferred because no session
			// existed. The nested call takes the same monitor again, which Java monitors allow.
			if (rootNode.isDeliveryRequested() || deliveryPending) {
				deliverDeviceInfo();
			}
		}
	}

}
