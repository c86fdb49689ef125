/*
 * A named node with no flags that passes logging-begin and logging-end calls up to its parent
 * node, and does nothing when it has no parent.
 */
package se.selmerex.revival.deviceinfo;

public class CompoundNode extends DeviceInfoNode{

	public CompoundNode(String strName) {
		super(strName, DIN_FLAG_NONE);
	}

	@Override
	public void onLoggingBegin() {
		if(parentNode!=null)
			((DeviceInfoNode)parentNode).onLoggingBegin();
	}

	@Override
	public void onLoggingEnd() {
		if(parentNode!=null)
			((DeviceInfoNode)parentNode).onLoggingEnd();
	}
}
