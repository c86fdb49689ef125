/*
 * Builds the "state" branch of the device-info tree and, each time it is written out, fills an
 * "activelogging" node with one reference entry per node in the whole tree that is both a template
 * and a log entry. build splits the requested path into a first segment and a remainder. Each
 * child the first segment selects is reused if it already exists, otherwise appended, and then
 * receives the remainder. Network is a compound holding cellular and wifi children. toXml rebuilds
 * the activelogging entries before handing off to the superclass, so the output always reflects
 * the tree as it is at that moment.
 */
package se.selmerex.revival.deviceinfo;

import se.selmerex.archive.ArchiveNode;
import se.selmerex.util.Util;

public class DeviceInfoState extends DeviceInfoNode {
	
	/**
	 * Indexed by the NODE_* constants below, so order must match them; this class reads only the
	 * activelogging and network entries, the other children being named by their own classes'
	 * getNodeName.
	 */
	public static final String[] nodeNames = { "activelogging", "battery", "network", "memory", "location", "time", "calls" };
	
	public static final int NODE_ACTIVELOGGING = 0;
	public static final int NODE_BATTERY       = 1;
	public static final int NODE_NETWORK       = 2;
	public static final int NODE_MEMORY        = 3;
	public static final int NODE_LOCATION      = 4;
	public static final int NODE_TIME          = 5;
	public static final int NODE_CALLS         = 6;
	
	public static String getNodeName() {
		return "state";
	}

	public DeviceInfoState() {
		super(DeviceInfoState.getNodeName(), DIN_FLAG_RENDERABLE);
	}
	
	@Override
	public boolean build(String subNodes) {
		// rootNode decides which children are built here; nextNode is what each selected child is
		// given to decide its own sub-nodes.
		String rootNode = rootNodeFromPath(subNodes);
		String nextNode = stripRootNodeFromPath(subNodes);
		
		DeviceInfoNode node;
		
		// Built on every call regardless of the path, so activelogging exists whenever this node
		// is built; it is marked sticky when creation succeeds.
		node = buildCompoundNode(nodeNames[NODE_ACTIVELOGGING]);
		if (node != null) {
			node.modifyFlags(DIN_FLAG_STICKY, true);
		}
		
		if (queryIncludeNode(rootNode, DeviceInfoSecurity.getNodeName())) {
			// Looking the child up first lets build be called repeatedly without appending a
			// second security node; the same pattern follows for every child below.
			node = getDeviceInfoNode(DeviceInfoSecurity.getNodeName());
			if (node == null) {
				node = appendChild(new DeviceInfoSecurity());
			}
			node.build(nextNode);
		}
		
		if (queryIncludeNode(rootNode, DeviceInfoBattery.getNodeName())) {
			node = getDeviceInfoNode(DeviceInfoBattery.getNodeName());
			if (node == null) {
				node = appendChild(new DeviceInfoBattery());
			}
			node.build(nextNode);
		}
		
		if (queryIncludeNode(rootNode, nodeNames[NODE_NETWORK])) {
			buildNetworkInfo(nextNode);
		}
		
		if (queryIncludeNode(rootNode, DeviceInfoMemory.getNodeName())) {
			node = getDeviceInfoNode(DeviceInfoMemory.getNodeName());
			if (node == null) {
				node = appendChild(new DeviceInfoMemory());
			}
			node.build(nextNode);
		}
		
		if (queryIncludeNode(rootNode, DeviceInfoLocation.getNodeName())) {
			node = getDeviceInfoNode(DeviceInfoLocation.getNodeName());
			if (node == null) {
				node = appendChild(new DeviceInfoLocation());
			}
			node.build(nextNode);
		}
		
		if (queryIncludeNode(rootNode, DeviceInfoTime.getNodeName())) {
			node = getDeviceInfoNode(DeviceInfoTime.getNodeName());
			if (node == null) {
				node = appendChild(new DeviceInfoTime());
			}
			node.build(nextNode);
		}
		
		if (queryIncludeNode(rootNode, DeviceInfoCalls.getNodeName())) {
			node = getDeviceInfoNode(DeviceInfoCalls.getNodeName());
			if (node == null) {
				node = appendChild(new DeviceInfoCalls());
			}
			node.build(nextNode);
		}
		
		// Returns true whatever the path selected, including when nothing matched.
		return true;
	}
	
	@Override
	public String toXml(long refTime) {
		DeviceInfoNode node = getDeviceInfoNode(nodeNames[NODE_ACTIVELOGGING]);
		if (node != null) {
			// Emptied first so repeated toXml calls rebuild the reference list instead of piling
			// up duplicates.
			node.dropChildren();
			// The walk starts at the tree root, not at this node, so log entries anywhere in the
			// tree are listed.
			renderActiveLogging(getRootNode(), node);
		}
				
		return super.toXml(refTime);
	}
	
	private void buildNetworkInfo(String subNodes)
	{
		// subNodes here is already the remainder from build; it selects cellular or wifi, and its
		// own remainder goes to those children.
		String nextNode = stripRootNodeFromPath(subNodes);

		DeviceInfoNode node;
		CompoundNode network = buildCompoundNode(nodeNames[NODE_NETWORK]);
		network.modifyFlags(DIN_FLAG_RENDERABLE, true);
		
		if (queryIncludeNode(subNodes, DeviceInfoCellular.getNodeName()))
		{
			node = network.getDeviceInfoNode(DeviceInfoCellular.getNodeName());
			if (node == null) {
				node = network.appendChild(new DeviceInfoCellular());
			}
			node.build(nextNode);
		}
		
		if (queryIncludeNode(subNodes, DeviceInfoWifi.getNodeName()))
		{
			node = network.getDeviceInfoNode(DeviceInfoWifi.getNodeName());
			if (node == null) {
				node = network.appendChild(new DeviceInfoWifi());
			}
			node.build(nextNode);
		}
	}
	
	/**
	 * Depth-first walk: the current node is checked, then each child is visited by following
	 * getNextNode from the first child, so entries appear in tree order.
	 */
	private void renderActiveLogging(DeviceInfoNode node, DeviceInfoNode activeLoggingNode) {
		if (node.isTemplate() && node.isLogEntry()) {
			CompoundNode deviceInfoRefNode = new CompoundNode("deviceinfonode"); 
			activeLoggingNode.appendChild(deviceInfoRefNode);
			
			DeviceInfoLeaf pathLeaf = new DeviceInfoLeaf("path");
			String nodePath = node.getFullPath();
			// With a null full path the path leaf is still appended, just without a value.
			if (nodePath != null) {
				pathLeaf.setValue(nodePath);
			}
			deviceInfoRefNode.appendChild(pathLeaf);
			
			LogEntryInfo logInfo = node.getLogInfo();
			if (logInfo != null) {
				DeviceInfoLeaf nameLeaf = new DeviceInfoLeaf("name");
				nameLeaf.setValue(logInfo.name);
				deviceInfoRefNode.appendChild(nameLeaf);
				
				DeviceInfoLeaf startedLeaf = new DeviceInfoLeaf("started");
				// The start time is converted with unixTimeToWindowsFileTime before being stored
				// as text.
				startedLeaf.setValue(String.valueOf(Util.unixTimeToWindowsFileTime(logInfo.started)));
				deviceInfoRefNode.appendChild(startedLeaf);
			}
		}

		ArchiveNode childNode = node.getChildNodes();
		while (childNode != null) {
			// The cast relies on every child in the tree being a DeviceInfoNode.
			renderActiveLogging((DeviceInfoNode)childNode, activeLoggingNode);
			childNode = childNode.getNextNode();
		}
	}
}
