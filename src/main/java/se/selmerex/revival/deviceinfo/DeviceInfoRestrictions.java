/*
 * Adds a renderable "restrictions" node. Its build adds one leaf per name in restrLeafNames, and
 * its render fills them with booleans. The simple PIN leaf reads the device admin's password
 * settings, and only while the app is device admin. Seventeen leaves mirror keys of the
 * "restrictions" policy when the policy manager has one, and the other seven are always written
 * false. Leaves are read through getDeviceInfoLeaf, which neither clones nor logs them, and any
 * leaf that build left out is skipped.
 */
package se.selmerex.revival.deviceinfo;

import android.app.admin.DevicePolicyManager;

import se.selmerex.revival.core.Engine;
import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.core.dm.DeviceAdminCreator;
import se.selmerex.revival.plugin.policyenforcement.PolicyManager;
import se.selmerex.revival.plugin.policyenforcement.policies.RestrictionPolicy;

public class DeviceInfoRestrictions extends DeviceInfoNode {
	/**
	 * Indexes into restrLeafNames; each constant must equal the position of its name, from 0 to
	 * 24.
	 */
	public static final int LEAF_RESTR_ASSISTANT = 0;
	public static final int LEAF_RESTR_CAMERA = 1;
	public static final int LEAF_RESTR_YOUTUBE = 2;
	public static final int LEAF_RESTR_BROWSER = 3;
	public static final int LEAF_RESTR_BROWSERPOPUPS = 4;
	public static final int LEAF_RESTR_BROWSERCOOKIES = 5;
	public static final int LEAF_RESTR_BROWSERJAVASCRIPT = 6;
	public static final int LEAF_RESTR_SIMPLEPIN = 7;
	public static final int LEAF_RESTR_APPINSTALLATION = 8;
	public static final int LEAF_RESTR_CLOUDBACKUP = 9;
	public static final int LEAF_RESTR_CLOUDSYNC = 10;
	public static final int LEAF_RESTR_ENCRYPTEDBACKUP = 11;
	public static final int LEAF_RESTR_EXPLICITCONTENT = 12;
	public static final int LEAF_RESTR_ROAMINGBACKGROUNDDATA = 13;
	public static final int LEAF_RESTR_INAPPPURCHASE = 14;
	public static final int LEAF_RESTR_SCREENSHOT = 15;
	public static final int LEAF_RESTR_VOICEDIALING = 16;	
	public static final int LEAF_RESTR_APPSTORE = 17;
	public static final int LEAF_RESTR_UNTRUSTEDCERTS = 18;
	public static final int LEAF_RESTR_VIDEOCONFERENCE = 19;
	public static final int LEAF_RESTR_STORAGECARD = 20;
	public static final int LEAF_RESTR_UNSECUREVPN = 21;
	public static final int LEAF_RESTR_ADDVPN = 22;
	public static final int LEAF_RESTR_MODIFYVPN = 23;
	public static final int LEAF_RESTR_ALWAYSONVPN = 24;
	
	/**
	 * Leaf names in index order; build matches them against the requested path with
	 * queryIncludeNode, and they become the leaf node names.
	 */
	public final static String restrLeafNames[] = { 
		"assistant", "camera", "youtube", "browser", "browserpopups", "browsercookies", "browserjavascript", "simplepin",
		"appinstallation", "cloudbackup", "cloudsync", "encryptedbackup", "explicitcontent", "roamingbackgrounddata", 
		"inapppurchase", "screenshot", "voicedialing", "appstore", "untrustedcerts", "videoconference", "storagecard",
		"unsecurevpn", "addvpn", "modifyvpn", "alwaysonvpn"
	};
	
	public DeviceInfoRestrictions() {
		super(getNodeName(), DIN_FLAG_RENDERABLE);
	}
	
	public static String getNodeName() {
		return "restrictions";
	}
	
	/**
	 * Each leaf is added only if queryIncludeNode accepts its name for rootNode, so an empty
	 * rootNode adds all 25. A leaf already present is reused rather than duplicated. Returns true
	 * even when nothing matched.
	 */
	@Override
	public boolean build(String rootNode) {
		buildDeviceInfoLeaf(rootNode, restrLeafNames[LEAF_RESTR_ASSISTANT]);
		buildDeviceInfoLeaf(rootNode, restrLeafNames[LEAF_RESTR_CAMERA]);
		buildDeviceInfoLeaf(rootNode, restrLeafNames[LEAF_RESTR_YOUTUBE]);
		buildDeviceInfoLeaf(rootNode, restrLeafNames[LEAF_RESTR_BROWSER]);
		buildDeviceInfoLeaf(rootNode, restrLeafNames[LEAF_RESTR_BROWSERPOPUPS]);
		buildDeviceInfoLeaf(rootNode, restrLeafNames[LEAF_RESTR_BROWSERCOOKIES]);
		buildDeviceInfoLeaf(rootNode, restrLeafNames[LEAF_RESTR_BROWSERJAVASCRIPT]);
		buildDeviceInfoLeaf(rootNode, restrLeafNames[LEAF_RESTR_SIMPLEPIN]);
		buildDeviceInfoLeaf(rootNode, restrLeafNames[LEAF_RESTR_APPINSTALLATION]);
		buildDeviceInfoLeaf(rootNode, restrLeafNames[LEAF_RESTR_CLOUDBACKUP]);
		buildDeviceInfoLeaf(rootNode, restrLeafNames[LEAF_RESTR_CLOUDSYNC]);
		buildDeviceInfoLeaf(rootNode, restrLeafNames[LEAF_RESTR_ENCRYPTEDBACKUP]);
		buildDeviceInfoLeaf(rootNode, restrLeafNames[LEAF_RESTR_EXPLICITCONTENT]);
		buildDeviceInfoLeaf(rootNode, restrLeafNames[LEAF_RESTR_ROAMINGBACKGROUNDDATA]);
		buildDeviceInfoLeaf(rootNode, restrLeafNames[LEAF_RESTR_INAPPPURCHASE]);
		buildDeviceInfoLeaf(rootNode, restrLeafNames[LEAF_RESTR_SCREENSHOT]);
		buildDeviceInfoLeaf(rootNode, restrLeafNames[LEAF_RESTR_VOICEDIALING]);
		buildDeviceInfoLeaf(rootNode, restrLeafNames[LEAF_RESTR_APPSTORE]);
		buildDeviceInfoLeaf(rootNode, restrLeafNames[LEAF_RESTR_UNTRUSTEDCERTS]);
		buildDeviceInfoLeaf(rootNode, restrLeafNames[LEAF_RESTR_VIDEOCONFERENCE]);
		buildDeviceInfoLeaf(rootNode, restrLeafNames[LEAF_RESTR_STORAGECARD]);
		buildDeviceInfoLeaf(rootNode, restrLeafNames[LEAF_RESTR_UNSECUREVPN]);
		buildDeviceInfoLeaf(rootNode, restrLeafNames[LEAF_RESTR_ADDVPN]);
		buildDeviceInfoLeaf(rootNode, restrLeafNames[LEAF_RESTR_MODIFYVPN]);
		buildDeviceInfoLeaf(rootNode, restrLeafNames[LEAF_RESTR_ALWAYSONVPN]);
		return true;
	}
	
	@Override
	public boolean render() {
		DeviceInfoLeaf leaf = null;
		// Without device admin rights the simple PIN leaf is not set here.
		boolean isDeviceAdmin = Engine.isRevivalDeviceAdmin(getContext());			
		if (isDeviceAdmin) {
			DeviceAdmin deviceAdmin = DeviceAdminCreator.newInstance(getContext());
			leaf = getDeviceInfoLeaf(restrLeafNames[LEAF_RESTR_SIMPLEPIN]);
			if (leaf != null) {
				// True only when quality is at least numeric and the minimum length exceeds 4:
				// numeric with length 4 gives false, with length 5 gives true.
				leaf.setValue(deviceAdmin.getPasswordQuality() >= DevicePolicyManager.PASSWORD_QUALITY_NUMERIC && deviceAdmin.getPasswordMinimumLength() > 4);
			}	
		}		
		
		// Looked up by name on every render; with no such policy none of the policy-fed leaves is
		// set here.
		RestrictionPolicy rp = (RestrictionPolicy)PolicyManager.getInstance().findPolicyByName("restrictions");
		if (rp != null) {
			leaf = getDeviceInfoLeaf(restrLeafNames[LEAF_RESTR_CAMERA]);
			if (leaf != null) {
				// Each leaf takes isRestricted for its own key; a leaf the build skipped comes
				// back null and is passed over.
				leaf.setValue(rp.isRestricted("allowcamera"));
			}
			leaf = getDeviceInfoLeaf(restrLeafNames[LEAF_RESTR_YOUTUBE]);
			if (leaf != null) {
				leaf.setValue(rp.isRestricted("allowyoutube"));
			}
			leaf = getDeviceInfoLeaf(restrLeafNames[LEAF_RESTR_BROWSER]);
			if (leaf != null) {
				leaf.setValue(rp.isRestricted("allowbrowser"));
			}
			leaf = getDeviceInfoLeaf(restrLeafNames[LEAF_RESTR_BROWSERPOPUPS]);
			if (leaf != null) {
				leaf.setValue(rp.isRestricted("allowbrowserpopups"));
			}
			leaf = getDeviceInfoLeaf(restrLeafNames[LEAF_RESTR_BROWSERCOOKIES]);
			if (leaf != null) {
				leaf.setValue(rp.isRestricted("allowbrowsercookies"));
			}
			leaf = getDeviceInfoLeaf(restrLeafNames[LEAF_RESTR_BROWSERJAVASCRIPT]);
			if (leaf != null) {
				leaf.setValue(rp.isRestricted("allowbrowserjavascript"));
			}
			leaf = getDeviceInfoLeaf(restrLeafNames[LEAF_RESTR_APPINSTALLATION]);
			if (leaf != null) {
				// Set only when both the store and the non-store install keys are restricted;
				// either one alone gives false.
				leaf.setValue(rp.isRestricted("allowstoreappinstall") && 
						rp.isRestricted("allownonstoreappinstall"));
			}
			leaf = getDeviceInfoLeaf(restrLeafNames[LEAF_RESTR_CLOUDBACKUP]);
			if (leaf != null) {
				leaf.setValue(rp.isRestricted("allowcloudbackup"));
			}
			leaf = getDeviceInfoLeaf(restrLeafNames[LEAF_RESTR_ROAMINGBACKGROUNDDATA]);
			if (leaf != null) {
				leaf.setValue(rp.isRestricted("allowdatawhileroaming"));
			}		
			leaf = getDeviceInfoLeaf(restrLeafNames[LEAF_RESTR_SCREENSHOT]);
			if (leaf != null) {
				leaf.setValue(rp.isRestricted("allowscreencapture"));
			}
			leaf = getDeviceInfoLeaf(restrLeafNames[LEAF_RESTR_VOICEDIALING]);
			if (leaf != null) {
				leaf.setValue(rp.isRestricted("allowvoicedialing"));
			}
			leaf = getDeviceInfoLeaf(restrLeafNames[LEAF_RESTR_APPSTORE]);
			if (leaf != null) {
				// Reads the store install key on its own, so it can be true while appinstallation
				// is false.
				leaf.setValue(rp.isRestricted("allowstoreappinstall"));
			}
			leaf = getDeviceInfoLeaf(restrLeafNames[LEAF_RESTR_STORAGECARD]);
			if (leaf != null) {
				leaf.setValue(rp.isRestricted("allowmemcard"));
			}
			leaf = getDeviceInfoLeaf(restrLeafNames[LEAF_RESTR_UNSECUREVPN]);
			if (leaf != null) {
				leaf.setValue(rp.isRestricted("allowunsecurevpn"));
			}
			leaf = getDeviceInfoLeaf(restrLeafNames[LEAF_RESTR_ADDVPN]);
			if (leaf != null) {
				leaf.setValue(rp.isRestricted("allowaddvpn"));
			}
			leaf = getDeviceInfoLeaf(restrLeafNames[LEAF_RESTR_MODIFYVPN]);
			if (leaf != null) {
				leaf.setValue(rp.isRestricted("allowmodifyvpn"));
			}
			leaf = getDeviceInfoLeaf(restrLeafNames[LEAF_RESTR_ALWAYSONVPN]);
			if (leaf != null) {
				leaf.setValue(rp.isRestricted("allowalwaysonvpn"));
			}
		}		
		
		// These seven leaves have no source here and are written false on every render, whatever
		// the policy or admin state.
		leaf = getDeviceInfoLeaf(restrLeafNames[LEAF_RESTR_ASSISTANT]);
		if (leaf != null) {
			leaf.setValue(false);
		}
		
		leaf = getDeviceInfoLeaf(restrLeafNames[LEAF_RESTR_CLOUDSYNC]);
		if (leaf != null) {
			leaf.setValue(false);
		}
		
		leaf = getDeviceInfoLeaf(restrLeafNames[LEAF_RESTR_ENCRYPTEDBACKUP]);
		if (leaf != null) {
			leaf.setValue(false);
		}
		
		leaf = getDeviceInfoLeaf(restrLeafNames[LEAF_RESTR_EXPLICITCONTENT]);
		if (leaf != null) {
			leaf.setValue(false);
		}
		
		leaf = getDeviceInfoLeaf(restrLeafNames[LEAF_RESTR_INAPPPURCHASE]);
		if (leaf != null) {
			leaf.setValue(false);
		}
		
		leaf = getDeviceInfoLeaf(restrLeafNames[LEAF_RESTR_UNTRUSTEDCERTS]);
		if (leaf != null) {
			leaf.setValue(false);
		}
		
		leaf = getDeviceInfoLeaf(restrLeafNames[LEAF_RESTR_VIDEOCONFERENCE]);
		if (leaf != null) {
			leaf.setValue(false);
		}
		
		// Returns true whatever was found, so a parent using DeviceInfoNode.render marks this node
		// rendered.
		return true;
	}
}
