/*
 * Adds a renderable node named "profiles" to the device-information tree. Its build adds no
 * children and its render returns true without setting anything, so a parent using
 * DeviceInfoNode.render marks it rendered and toXml writes only its open and close tags.
 */
package se.selmerex.revival.deviceinfo;

public class DeviceInfoProfiles extends DeviceInfoNode {
	public static final int PROFILE_ATTRIBUTE_NONE = 0x0;
	public static final int PROFILE_ATTRIBUTE_MANAGED = 0x1;
	public static final int PROFILE_ATTRIBUTE_ENCRYPTED = 0x2;
	public static final int PROFILE_ATTRIBUTE_REMOVALPASSWORD = 0x4;
	public static final int PROFILE_ATTRIBUTE_REMOVABLE = 0x8;
	public static final int PROFILE_ATTRIBUTE_CONFIGURATION = 0x10;
	public static final int PROFILE_ATTRIBUTE_PROVISIONING = 0x20;
	
	public DeviceInfoProfiles() {
		super(getNodeName(), DIN_FLAG_RENDERABLE);
	}
	
	public static String getNodeName() {
		return "profiles";
	}
	
	@Override
	public boolean build(String rootNode) {
		return true;
	}

	@Override
	public boolean render() {
		return true;
	}
}
