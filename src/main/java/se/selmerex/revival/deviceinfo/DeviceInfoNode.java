/*
 * Abstract base for the nodes of a device-information tree built on the ArchiveNode hierarchy,
 * where a bit set of flags marks each node as renderable, rendered, log entry, template, sticky or
 * logged. Lookups through getDeviceInfoNode and passes through render both call queryRender, which
 * advances each log entry's sample and delivery timers from the root's schedule. Either path
 * clones a template as a new sibling once it has already been logged or rendered. The rendered
 * state lives on the nearest renderable node, dropNonTemplateNodes clears state between runs, and
 * toXml and getSize walk the children recursively.
 */
package se.selmerex.revival.deviceinfo;

import android.content.Context;

import java.util.Calendar;

import se.selmerex.archive.ArchiveNode;
import se.selmerex.util.Xml;

public abstract class DeviceInfoNode extends ArchiveNode {
	public static final int DIN_FLAG_NONE = 0x0;
	public static final int DIN_FLAG_RENDERABLE = 0x1;
	public static final int DIN_FLAG_RENDERED = 0x2;
	public static final int DIN_FLAG_LOGENTRY = 0x4;
	public static final int DIN_FLAG_TEMPLATE = 0x8;
	public static final int DIN_FLAG_STICKY = 0x10;
	public static final int DIN_FLAG_LOGGED = 0x20;
	/**
	 * Combination of the DIN_FLAG_* bits; the bit tests below use "> 0", which holds because every
	 * defined bit is a small positive value.
	 */
	protected int flags = DIN_FLAG_NONE;
	/**
	 * Wall-clock milliseconds of the last setLogged on a log entry; buildLogEntryXmlAttribute
	 * reports refTime minus this value.
	 */
	protected long rendered = 0;
	/**
	 * Set only by setLogEntryInfo, and only for entries whose attributes mark them active.
	 */
	protected LogEntryInfo logInfo = null;
	
	protected DeviceInfoNode(String name, int flags) {
		// No value is passed to ArchiveNode, and the flags are taken as given.
		super(name, null, 0 /* type */);
		this.flags = flags;
	}
	
	public boolean isRenderable() {
		return (flags & DIN_FLAG_RENDERABLE) > 0;
	}
	
	public boolean isRendered() {
		boolean bRendered = false;
		DeviceInfoNode node = this;
		// Walks upward to the first renderable node, itself included, and reads that node's
		// RENDERED bit, so a plain leaf reports the state of its renderable ancestor; if there is
		// none, the result is false.
		while (node != null && !node.isRenderable()) {
			node = (DeviceInfoNode) node.parentNode;
		}
		if (node != null) {
			bRendered = (node.flags & DIN_FLAG_RENDERED) > 0;
		}
		return bRendered;
	}
	
	public boolean isLogEntry() {
		return (flags & DIN_FLAG_LOGENTRY) > 0;
	}

	public boolean isTemplate() {
		return (flags & DIN_FLAG_TEMPLATE) > 0;
	}
	
	public boolean isLogged() {
		return (flags & DIN_FLAG_LOGGED) > 0;
	}
	
	/**
	 * Sets or clears every bit of the mask, then returns the resulting flags; the parameter
	 * shadows the field.
	 */
	public int modifyFlags(int flags, boolean set) {
		if (set)
			this.flags = this.flags | flags;
		else
			this.flags = this.flags & ~flags;
		return getFlags();
	}
	
	public int getFlags() {
		return flags;
	}
	
	public LogEntryInfo getLogInfo() {
		return logInfo;
	}
			
	public DeviceInfoNode appendChild(DeviceInfoNode childNode) {
		childNode.attachToParent(this);
		return childNode;
	}	

	public DeviceInfoNode appendSibling(DeviceInfoNode siblingNode) {
		// A root has no parent to attach a sibling to, so null is returned and the given node
		// stays unattached.
		if (isRootNode()) {
			siblingNode = null;
		}
		else {
			siblingNode.attachToParent(this.parentNode);
		}
		return siblingNode;
	}
	
	/**
	 * Example: "/a/b/c" skips the leading slash, so startIndex is 1 and endIndex is 2, giving "a";
	 * "a" gives "a"; null or empty gives "".
	 */
	public static String rootNodeFromPath(String nodePath) {
		String rootNode = "";
		int startIndex = 0;		
		
		if (nodePath != null && nodePath.length() != 0) {
			if (nodePath.charAt(0) == '/') {
				startIndex++;
			}
			int endIndex = nodePath.indexOf('/', startIndex);
			if (endIndex == -1) {
				endIndex = nodePath.length();
			}
			rootNode = nodePath.substring(startIndex, endIndex);
		}
		return rootNode;
	}
	
	/**
	 * Complement of rootNodeFromPath: "/a/b/c" gives "b/c", while "/a" and "a" give "".
	 */
	public static String stripRootNodeFromPath(String nodePath) {
		String remainder = "";
		int startIndex = 0;
		
		if (nodePath != null && nodePath.length() != 0) {
			if (nodePath.charAt(0) == '/') {
				startIndex++;
			}
			int splitIndex = nodePath.indexOf('/', startIndex);
			if (splitIndex != -1) {			
				remainder = nodePath.substring(splitIndex + 1);
			}
		}
		return remainder;
	}
	
	public DeviceInfoNode getDeviceInfoNode(String nodeName) {
		return getDeviceInfoNode(nodeName, false);
	}
	
	public DeviceInfoNode getDeviceInfoNode(String nodeName, boolean findOnly) {
		ArchiveNode nodesToSearch = this;
		// A non-root node with children searches from its first child, otherwise the search starts
		// at the node itself.
		if (!isRootNode() && hasChildren()) {
			nodesToSearch = childNodes;
		}
		DeviceInfoNode node = (DeviceInfoNode)nodesToSearch.findNode(nodeName, 0, false);
		// With findOnly false, a lookup counts as an access. A template that is not due returns
		// null, and a template that is already logged yields a fresh clone attached beside it, so
		// each sample gets its own node. The node returned is then stamped as logged.
		if (!findOnly && node != null && node.isLogEntry()) {		
			if (node.isTemplate()) {
				if (!node.queryRender()) {
					return null;
				}
				else if (node.isLogged()) {
					DeviceInfoNode clonedNode = node.cloneNode();
					if (clonedNode != null) {
						node.appendSibling(clonedNode);
						node = clonedNode;
					}
				}	
			}
			node.setLogged();
		}
		return node;
	}
	
	public DeviceInfoLeaf getDeviceInfoLeaf(String leafName) {
		// The cast throws ClassCastException if the node found is not a DeviceInfoLeaf.
		return (DeviceInfoLeaf)getDeviceInfoNode(leafName, true);
	}
	
	/**
	 * Depth-first, pre-order search of the descendants, not this node itself, for the first node
	 * that shares any bit with flagMask; returns null when there are no children or no match.
	 */
	public DeviceInfoNode findDeviceInfoNode(int flagMask) {
		DeviceInfoNode node = null;
		ArchiveNode p = childNodes;
		do {
			if (p == null) {
				break;
			}
			node = (DeviceInfoNode)p;
			if ((node.getFlags() & flagMask) > 0) {
				break;
			}
			else {
				node = node.findDeviceInfoNode(flagMask);
				if (node != null) {
					break;
				}
			}
		} while ((p = p.getNextNode()) != null);
		return node;
	}
	
	public void dropNonTemplateNodes() {
		DeviceInfoNode node = this;
		DeviceInfoNode nodeToDrop = null;
		
		// Sticky nodes keep their whole subtree across runs.
		if ((getFlags() & DIN_FLAG_STICKY) > 0) {
			return;
		}	
		
		reset();
		// Each call searches below the previous match, so the loop descends to the deepest
		// template reachable through first matches, resetting each one on the way.
		while ((node = node.findDeviceInfoNode(DIN_FLAG_TEMPLATE)) != null) {
			if (node == nodeToDrop) {
				break;
			}
			else {
				node.reset();
				nodeToDrop = node;
			}
		}
		if (nodeToDrop != null) {				
			nodeToDrop.dropChildren();	
			ArchiveNode p = childNodes;
			while (p != null) {
				// The next sibling is captured first because the recursive call may detach p.
				ArchiveNode next = p.getNextNode();
				((DeviceInfoNode)p).dropNonTemplateNodes();
				p = next;
			}
		}
		else if (isTemplate()) {
			rebuild(); // Use as template for next run
		}
		else {
			this.detach();
		}
	}
	
	public boolean render() {
		boolean bRendered = false;
		
		// A non-renderable node delegates upward, so a render pass always runs from a renderable
		// ancestor.
		if (!isRenderable()) {
			if (parentNode != null) {
				bRendered = ((DeviceInfoNode)parentNode).render();
			}
		}		
		else {			
			ArchiveNode node = childNodes;
			while (node != null) {
				DeviceInfoNode deviceInfoNode = (DeviceInfoNode)node;
				if (deviceInfoNode.isRenderable()) {
					if (deviceInfoNode.isTemplate()) {
						// A template that is not due is skipped. An already rendered template gets
						// a clone attached to the same parent and is itself skipped on this pass.
						if (!deviceInfoNode.queryRender()) {
							node = node.getNextNode();
							continue;
						}
						else if (deviceInfoNode.isRendered()) {
							DeviceInfoNode clonedNode = deviceInfoNode.cloneNode();
							if (clonedNode != null) {
								deviceInfoNode.appendSibling(clonedNode);
								
							}
							node = node.getNextNode();
							continue;
						}
					}	
					boolean bChildRendered = false;
					// A log entry that has already been rendered is not rendered again.
					if (deviceInfoNode.isLogEntry()) {
						if (!deviceInfoNode.isRendered()) {
							bChildRendered = deviceInfoNode.render();
						}
					}
					else {
						bChildRendered = deviceInfoNode.render();
					}
					if (bChildRendered) {
						deviceInfoNode.setRendered(true);
						bRendered = true;
					}
				}
				node = node.getNextNode();
			}
		}	
		
		// On a renderable node this stores the pass's result; on any other node it returns the
		// ancestor's state instead.
		return setRendered(bRendered);		
	}
		
	public boolean build(String rootNode) {
		// The base implementation adds nothing and reports success.
		return true;
	}
	
	public boolean build() {
		return build(null /* rootNode */);
	}
	
	public String toXml(long refTime) {
		StringBuilder sb = new StringBuilder();
		String attrib = null;
		
		// Only log entries carry an attribute, and only once they have been rendered; children are
		// serialized recursively between the open and close tags.
		if (isLogEntry()) {
			attrib = buildLogEntryXmlAttribute(refTime);
		}
		sb.append(Xml.openXmlNode(name, attrib, false /* forceClose */));
		ArchiveNode p = childNodes;
		while (p != null) {
			sb.append(((DeviceInfoNode)p).toXml(refTime));
			p = p.getNextNode();
		}
		sb.append(Xml.closeXmlNode(name));		
		
		return sb.toString();
	}
	
	public void onLoggingInit() {
	}
	
	public void onLoggingBegin() {
	}
	
	public void onLoggingEnd() {
	}
	
	public int getSize(boolean asXmlNode) {
		int size = 0;
		if (asXmlNode) {
			// Example: name "cpu" adds 3*2+5 = 11, the length of "<cpu></cpu>".
			size += (name.length() << 1) + 5;	// <name> and </name> = name.length * 2 + 5
		}
		ArchiveNode p = childNodes;
		while (p != null) {
			size += ((DeviceInfoNode)p).getSize(asXmlNode);
			p = p.getNextNode();
		}
		return size;
	}
	
	public DeviceInfoNode cloneNode() {
		// Builds a fresh tree under a new root for the same engine, holding only this node's path,
		// then finds the copy there, carries over LOGENTRY and detaches it. Any failed step
		// returns null.
		DeviceInfoRoot root = new DeviceInfoRoot(getRootNode().getEngine());
		String nodePath = getFullPath();
		if (nodePath == null) {
			return null;
		}
		if (!root.build(nodePath)) {
			return null;
		}
		DeviceInfoNode node = (DeviceInfoNode)root.findNodeByPath(nodePath);
		if (node == null) {
			return null;
		}
		else if (isLogEntry()) {
			node.modifyFlags(DIN_FLAG_LOGENTRY, true);
		}
		if (!node.detach()) {
			node = null;
		}
				
		return node;
	}
	
	public void reset() {
		// Clears LOGGED, and through setRendered clears RENDERED only if this node is renderable.
		modifyFlags(DIN_FLAG_LOGGED, false);
		setRendered(false);
	}
	
	protected boolean queryRender() {
		boolean bRender = true;
		// For an active log entry, the root's time since the last schedule (-1 when unavailable,
		// leaving bRender true) feeds two counters. Delivery only triggers a request, while
		// sampling gates rendering. Example: sampleFreq 60, elapsedSample 50, dt 15 gives 65,
		// which resets to 0 and renders; a dt of 5 gives 55, so no render.
		if (isLogEntry() && logInfo != null) {
			int dt;
			DeviceInfoRoot root = getRootNode();
			if ((dt = root.getElapsedSinceLastSchedule()) != -1) {
				logInfo.elapsedDelivery += dt;			
				if (logInfo.elapsedDelivery >= logInfo.deliveryFreq) {			
					logInfo.elapsedDelivery = 0;
					root.requestDelivery();
				}					
				logInfo.elapsedSample += dt;
				if (logInfo.elapsedSample >= logInfo.sampleFreq) { 
					logInfo.elapsedSample = 0;
				}
				else {
					bRender = false;
				}
			}
		}
		else {
			bRender = isRenderable();
		}
		return bRender;
	}
	
	protected boolean setRendered(boolean bRendered) {
		// Marking rendered also stamps a log entry as logged.
		if (isRenderable()) {
			modifyFlags(DIN_FLAG_RENDERED, bRendered);
			if (bRendered) {
				setLogged();
			}
		}
		else {
			bRendered = isRendered();
		}
		return bRendered;
	}	
	
	protected void setLogEntryInfo(LogEntryInfo logEntryInfo) {
		// Any previous info is dropped and LOGENTRY is cleared. New info is accepted only when its
		// ISACTIVE attribute is set, which stamps the start time and marks the node as a log-entry
		// template.
		if (logInfo != null) {
			logInfo = null;
			modifyFlags(DIN_FLAG_LOGENTRY, false);
		}
		if (logEntryInfo != null && (logEntryInfo.attributes & DeviceInfoTree.DEVINFO_ATTR_ISACTIVE) > 0) {			
			logInfo = logEntryInfo;
			logInfo.started = Calendar.getInstance().getTimeInMillis();
			modifyFlags(DIN_FLAG_LOGENTRY | DIN_FLAG_TEMPLATE, true);
		}
	}	
	
	protected void setLogged() {
		// Only log entries record a logged time.
		if ((flags & DIN_FLAG_LOGENTRY) > 0) {
			rendered = Calendar.getInstance().getTimeInMillis();
			modifyFlags(DIN_FLAG_LOGGED, true);
		}
	}
	
	protected boolean queryIncludeNode(String requestedNodeName, String deviceInfoNodeName) {
		boolean bInclude = false;
		int requestNodeSize = requestedNodeName.length();
		// An empty request includes everything, otherwise the node name must be a case-insensitive
		// prefix of the request. Example: request "batteryLevel" includes node "battery", but
		// request "bat" does not.
		if (requestNodeSize == 0 || 
			(requestNodeSize >= deviceInfoNodeName.length() && 
			requestedNodeName.substring(0, deviceInfoNodeName.length()).equalsIgnoreCase(deviceInfoNodeName))) {
			bInclude = true;
		}
		return bInclude;
	}
	
	protected CompoundNode buildCompoundNode(String name) {
		// Reuses an existing child of that name and creates one only when none is found.
		DeviceInfoNode compoundNode = getDeviceInfoNode(name, true);
		if (compoundNode == null) {			
			compoundNode = appendChild(new CompoundNode(name));
		}
				
		return (CompoundNode)compoundNode;
	}
	
	protected DeviceInfoLeaf buildDeviceInfoLeaf(String requestedNodeName, String deviceInfoNodeName) {
		DeviceInfoNode leaf = null;
		// Returns null when the request does not include this leaf name.
		if (queryIncludeNode(requestedNodeName, deviceInfoNodeName)) {			
			leaf = getDeviceInfoNode(deviceInfoNodeName, true);
			if (leaf == null) {			
				leaf = appendChild(new DeviceInfoLeaf(deviceInfoNodeName));			
			}
		}		
		return (DeviceInfoLeaf)leaf;
	}
	
	protected boolean rebuild() {
		// Children are discarded and repopulated by asking the root to build along this node's
		// full path.
		dropChildren();		
		String nodePath = getFullPath();
		if (nodePath == null) {
			return false;
		}
		return getRootNode().build(nodePath);
	}
	
	protected DeviceInfoRoot getRootNode() {
		ArchiveNode node = this;
		while (node != null && !node.isRootNode()) {
			node = node.getParentNode();
		}
		// Returns null for a detached node; the cast throws if the top node is not a
		// DeviceInfoRoot.
		if (node != null && node.isRootNode()) {
			node = (DeviceInfoRoot)node;
		}
		else {
			node = null;
		}
		return (DeviceInfoRoot)node;
	}
	
	protected Context getContext() {
		DeviceInfoRoot root = getRootNode();      
		return root != null ? root.getEngine().getContext() : null;
	}
	
	protected DeviceInfo getDeviceInfo() {
		DeviceInfoRoot root = getRootNode();      
		return root != null ? root.getDeviceInfoInstance() : null;
	}
	
	protected boolean isLoggingStarted() {
		// Requires the node to be attached under a root.
		return getRootNode().isLoggingStarted();
	}
	
	protected boolean hasLogEntryInPath() {
		boolean bHasLogEntry = true;
		DeviceInfoNode currentNode = this;
		// True if this node or any ancestor is a log entry.
		while (!currentNode.isLogEntry()) {
			currentNode = (DeviceInfoNode)currentNode.parentNode;
			if (currentNode == null) {
				bHasLogEntry = false;
				break;
			}
		}
		return bHasLogEntry;
	}
	
	protected String buildLogEntryXmlAttribute(long refTime) {
		String buffer = null;
		if (isRendered()) {
			// Example: refTime 5000 and rendered 3500 give time="1500"; an unrendered node gets a
			// null attribute.
			buffer = "time=\"" + String.valueOf(refTime - rendered) + "\"";
		}
		return buffer;
	}
}
