/*
 * Reports storage volumes under a "memcards" node: the internal data partition first, then at most
 * one external card. build only creates the empty container; render clears it and adds fresh
 * entries on every call, so nothing carries over between renders. Free space is stored as bytes
 * divided by 1024. Total is passed through Util.convertUnitFrom and getNextPowersOfTwo rather than
 * stored as the raw byte count. Attributes are a bit mask built from the MEMCARD_ATTR_* flags.
 */
package se.selmerex.revival.deviceinfo;

import android.app.enterprise.DeviceInventory;
import android.app.enterprise.EnterpriseDeviceManager;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

import se.selmerex.revival.Compability;
import se.selmerex.util.Util;

public class DeviceInfoStorage extends DeviceInfoNode {
	
	public static final String[] nodeNames = { "memcards" };
	
	public static final int NODE_MEMCARDS = 0;
	
	/**
	 * Distinct bits meant to be ORed together; a read-only, hidden, removable card gives 1 | 8 |
	 * 16 = 25.
	 */
	public static final int MEMCARD_ATTR_REMOVABLE = 1;
	public static final int MEMCARD_ATTR_SYSTEM    = 2;
	public static final int MEMCARD_ATTR_BOOT      = 4;
	public static final int MEMCARD_ATTR_READONLY  = 8;
	public static final int MEMCARD_ATTR_HIDDEN    = 16;
		
	public static String getNodeName() {
		return "storage";
	}
	
	public DeviceInfoStorage() {
		super(DeviceInfoStorage.getNodeName(), DIN_FLAG_RENDERABLE);
	}
	
	@Override
	public boolean build(String subNodes) {
		// memcards is only created when the path selects it; without it render adds no entries.
		if (queryIncludeNode(subNodes, nodeNames[NODE_MEMCARDS])) {
			buildCompoundNode(nodeNames[NODE_MEMCARDS]);
		}
		
		return true;
	}
	
	@Override
	public boolean render() {
		DeviceInfoNode node = getDeviceInfoNode(nodeNames[NODE_MEMCARDS]);
		if (node != null) {
			// Clearing first keeps repeated renders from appending a second set of memcard
			// entries.
			node.dropChildren();
			
			// Get the default internal path
			File defaultStorage = Environment.getDataDirectory();
			StatFs statFs = new StatFs(defaultStorage.getPath());
			
			DeviceInfoNode defaultMemcard = node.appendChild(new CompoundNode("memcard"));
			
			// The internal entry's path leaf is appended without a value.
			DeviceInfoLeaf pathLeaf = new DeviceInfoLeaf("path");
			defaultMemcard.appendChild(pathLeaf);
			
			int attributes = 0;
			if (!defaultStorage.canWrite()) {
				attributes |= MEMCARD_ATTR_READONLY;
			}
			if (defaultStorage.isHidden()) {
				attributes |= MEMCARD_ATTR_HIDDEN;
			}
			// Internal storage is always flagged system and boot and never removable; a writable,
			// visible data directory gives 2 | 4 = 6.
			attributes |= (MEMCARD_ATTR_SYSTEM | MEMCARD_ATTR_BOOT);
			
			DeviceInfoLeaf attrLeaf = new DeviceInfoLeaf("attributes");
			attrLeaf.setValue(attributes);
			defaultMemcard.appendChild(attrLeaf);
			
			DeviceInfoLeaf freeLeaf = new DeviceInfoLeaf("free");
			if (Compability.isJellybeanMR2OrLater()) {
				// Available blocks times block size gives bytes; /1024 then gives the stored
				// figure. The older branch casts to long before multiplying, because 1,000,000
				// blocks of 4096 bytes is 4,096,000,000 bytes, beyond the int range.
				freeLeaf.setValue((statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong()) / 1024);
			}
			else {
				freeLeaf.setValue(((long)statFs.getAvailableBlocks() * statFs.getBlockSize()) / 1024);
			}
			defaultMemcard.appendChild(freeLeaf);
			
			DeviceInfoLeaf totalLeaf = new DeviceInfoLeaf("total");
			if (Compability.isJellybeanMR2OrLater()) {
				// The byte total is converted with unit code 2, cast to int, and passed through
				// getNextPowersOfTwo. The result is converted with unit code 10, so the stored
				// total is not the exact partition size.
				totalLeaf.setValue((long)Util.convertUnitFrom(10, Util.getNextPowersOfTwo((int)Util.convertUnitFrom(2, statFs.getBlockCountLong() * statFs.getBlockSizeLong()))));
			}
			else {
				totalLeaf.setValue((long)Util.convertUnitFrom(10, Util.getNextPowersOfTwo((int)Util.convertUnitFrom(2, (long)statFs.getBlockCount() * statFs.getBlockSize()))));
			}
			defaultMemcard.appendChild(totalLeaf);

			// Find the external memory and path
			InsertExternalMemoryCardInfo(node);
		}
		
		return true;
	}
	
	/**
	 * Takes the Samsung Knox inventory when Knox is available, otherwise a card found by
	 * Util.getExternalSDCard and measured with StatFs. Returns without adding an entry when no
	 * card is found or either size is below 1.
	 */
	private void InsertExternalMemoryCardInfo(DeviceInfoNode node) {
		long freeSpace;
		long totalSpace;
		File externalStorage = null;
		boolean enterprise = false;
		
		if (Compability.isSamsungKnoxAvailable(getContext())) {
			EnterpriseDeviceManager enterpriseDeviceManager = (EnterpriseDeviceManager)getContext().getSystemService("enterprise_policy");
			DeviceInventory deviceInventoryPolicy = enterpriseDeviceManager.getDeviceInventory();

			// Only the Knox free capacity goes through convertUnitFrom here; the total is used raw
			// until its own conversion.
			freeSpace = (long)Util.convertUnitFrom(0, deviceInventoryPolicy.getAvailableCapacityExternal());
			totalSpace = deviceInventoryPolicy.getTotalCapacityExternal();
			
			// On the Knox path the size check runs before the total is converted, whereas the
			// StatFs path below checks after conversion.
			if (totalSpace < 1 || freeSpace < 1) {
				return; // No external storage available
			}
			
			totalSpace = (long)Util.convertUnitFrom(10, Util.getNextPowersOfTwo((int)Util.convertUnitFrom(2, totalSpace)));
			
			enterprise = true;
		}
		else {
			externalStorage = Util.getExternalSDCard(getContext());
			if (externalStorage == null) {
				return; // no memory card inserted
			}
			
			// Get the external memory card information
			StatFs statFs = new StatFs(externalStorage.getPath());
			
			if (Compability.isJellybeanMR2OrLater()) {
				freeSpace = (statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong()) / 1024;
			} else {
				freeSpace = ((long)statFs.getAvailableBlocks() * statFs.getBlockSize()) / 1024;
			}
			
			int totalSpaceGb;
			if (Compability.isJellybeanMR2OrLater()) {
				// Same byte-to-total pipeline as the internal card, with the int cast applied
				// before getNextPowersOfTwo.
				totalSpaceGb = (int)Util.convertUnitFrom(2, statFs.getBlockCountLong() * statFs.getBlockSizeLong());
			} else {
				totalSpaceGb = (int)Util.convertUnitFrom(2, (long)statFs.getBlockCount() * statFs.getBlockSize());
			}
			
			totalSpace = (long)Util.convertUnitFrom(10, Util.getNextPowersOfTwo(totalSpaceGb));
			
			if (totalSpace < 1 || freeSpace < 1) {
				return; // no external storage available
			}
		}

		DeviceInfoNode externalMemcard = node.appendChild(new CompoundNode("memcard"));
		
		int attributes = 0;
		
		DeviceInfoLeaf pathLeaf = new DeviceInfoLeaf("path");
		if (enterprise) {
			// The Knox path has no File, so the path is this fixed label, and the read-only and
			// hidden checks are skipped.
			pathLeaf.setValue("extSdcard");
		}
		else {
			// externalStorage is non-null here because the non-Knox branch returned early on null.
			pathLeaf.setValue(externalStorage.getPath());
			
			if (!externalStorage.canWrite()) {
				attributes |= MEMCARD_ATTR_READONLY;
			}
			
			if (externalStorage.isHidden()) {
				attributes |= MEMCARD_ATTR_HIDDEN;
			}			
		}
		externalMemcard.appendChild(pathLeaf);
		
		// Every external entry is flagged removable and never system or boot.
		attributes |= MEMCARD_ATTR_REMOVABLE;
		
		DeviceInfoLeaf attrLeaf = new DeviceInfoLeaf("attributes");
		attrLeaf.setValue(attributes);
		externalMemcard.appendChild(attrLeaf);
		
		DeviceInfoLeaf freeLeaf = new DeviceInfoLeaf("free");
		freeLeaf.setValue(freeSpace);
		externalMemcard.appendChild(freeLeaf);
		
		DeviceInfoLeaf totalLeaf = new DeviceInfoLeaf("total");
		totalLeaf.setValue(totalSpace);
		externalMemcard.appendChild(totalLeaf);
	}
}
