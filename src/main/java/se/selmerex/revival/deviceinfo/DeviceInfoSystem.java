/*
 * Describes the device's OS, product, processor, memory and screen under a "system" node. build
 * creates each compound the path selects and, inside it, the leaves the remaining path selects.
 * render refreshes system properties and then fills only the nodes and leaves that exist, so build
 * decides what render writes. Leaves are found by name through the *LeafNames arrays and their
 * LEAF_* indices. Android build fields, system properties, Knox and the DeviceInfo helpers supply
 * the values.
 */
package se.selmerex.revival.deviceinfo;

import android.annotation.SuppressLint;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.Locale;

import se.selmerex.revival.Compability;
import se.selmerex.util.SamsungKnox;

public class DeviceInfoSystem extends DeviceInfoNode {
	
	/**
	 * Each array is indexed by the matching NODE_* or LEAF_* constants below, so element order
	 * must not change without them.
	 */
	public static final String[] nodeNames   = { "os", "product", "processor", "memory", "screen" };
	public static final String[] osLeafNames = { "class", "platform", "version", "language", "basebandversion" };
	public static final String[] prodLeafNames = { "model", "manufacturer", "serialno", "displayname" };
	public static final String[] procLeafNames = { "name", "type", "family" };
	public static final String[] memLeafNames  = { "ramsize", "romsize", "pagesize" };
	public static final String[] srcLeafNames  = { "width", "height", "bpp" };
	
	public static final int NODE_OS          = 0;
	public static final int NODE_PRODUCT     = 1;
	public static final int NODE_PROCESSOR   = 2;
	public static final int NODE_MEMORY      = 3;
	public static final int NODE_SCREEN      = 4;
	
	public static final int LEAF_OS_CLASS             = 0;
	public static final int LEAF_OS_PLATFORM          = 1;
	public static final int LEAF_OS_VERSION           = 2;
	public static final int LEAF_OS_LANGUAGE          = 3;
	public static final int LEAF_OS_BASEBANDVERSION   = 4;
	
	public static final int LEAF_PROD_MODEL           = 0;
	public static final int LEAF_PROD_MANUFACTURER    = 1;
	public static final int LEAF_PROD_SERIALNO        = 2;
	public static final int LEAF_PROD_DISPLAYNAME     = 3;
	
	public static final int LEAF_PROC_NAME            = 0;
	public static final int LEAF_PROC_TYPE            = 1;
	public static final int LEAF_PROC_FAMILY          = 2;
	
	public static final int LEAF_MEM_RAMSIZE          = 0;
	public static final int LEAF_MEM_ROMSIZE          = 1;
	public static final int LEAF_MEM_PAGESIZE         = 2;
	
	public static final int LEAF_SCR_WIDTH            = 0;
	public static final int LEAF_SCR_HEIGHT           = 1;
	public static final int LEAF_SCR_BPP              = 2;
	
	public static String getNodeName() {
		return "system";
	}
	
	public DeviceInfoSystem() {
		super(DeviceInfoSystem.getNodeName(), DIN_FLAG_RENDERABLE);
	}
	
	@Override
	public boolean build(String subNodes) {
		// All five builders get the same remainder, which buildDeviceInfoLeaf uses to pick leaves
		// within each compound.
		String nextNode = stripRootNodeFromPath(subNodes);
		
		if (queryIncludeNode(subNodes, nodeNames[NODE_OS]))
		{
			buildOsInfo(nextNode);
		}
		
		if (queryIncludeNode(subNodes, nodeNames[NODE_PRODUCT]))
		{
			buildProductInfo(nextNode);
		}
		
		if (queryIncludeNode(subNodes, nodeNames[NODE_PROCESSOR]))
		{
			buildProcessorInfo(nextNode);
		}
				
		if (queryIncludeNode(subNodes, nodeNames[NODE_MEMORY]))
		{
			buildMemoryInfo(nextNode);
		}
		
		if (queryIncludeNode(subNodes, nodeNames[NODE_SCREEN]))
		{
			buildScreenInfo(nextNode);
		}
		
		return true;
	}
	
	@SuppressLint("HardwareIds")
	@Override
	public boolean render() {
		DeviceInfo deviceInfo = getDeviceInfo();
		// Refreshing first means the getSystemProperty reads below see current values rather than
		// ones cached from an earlier render.
		deviceInfo.refreshSystemProperties();
		
		DeviceInfoNode node = getDeviceInfoNode(nodeNames[NODE_OS]);
		if (node != null) {
			DeviceInfoLeaf leaf = node.getDeviceInfoLeaf(osLeafNames[LEAF_OS_CLASS]);
			if (leaf != null) {
				leaf.setValue("Android");
			}
			
			leaf = node.getDeviceInfoLeaf(osLeafNames[LEAF_OS_PLATFORM]);
			if (leaf != null) {
				leaf.setValue("Linux");
			}
			
			leaf = node.getDeviceInfoLeaf(osLeafNames[LEAF_OS_VERSION]);
			if (leaf != null) {
				leaf.setValue(deviceInfo.getSystemProperty("ro.build.version.release"));
			}
			
			leaf = node.getDeviceInfoLeaf(osLeafNames[LEAF_OS_LANGUAGE]);
			if (leaf != null) {
				leaf.setValue(Locale.getDefault().getLanguage());
			}
			
			// Before Ice Cream Sandwich the radio version is read from the static Build.RADIO
			// field; later versions use Build.getRadioVersion().
			leaf = node.getDeviceInfoLeaf(osLeafNames[LEAF_OS_BASEBANDVERSION]);
			if (leaf != null) {
				String version = null;
				
				if (Compability.isIceCreamSandwichOrLater()) {
					version = Build.getRadioVersion();
				} else {
					version = Build.RADIO;
				}
				
				leaf.setValue(version);
			}
		}
		
		node = getDeviceInfoNode(nodeNames[NODE_PRODUCT]);
		if (node != null) {
			DeviceInfoLeaf leaf = node.getDeviceInfoLeaf(prodLeafNames[LEAF_PROD_MODEL]);
			if (leaf != null) {
				leaf.setValue(deviceInfo.getSystemProperty("ro.product.model"));
			}
			
			leaf = node.getDeviceInfoLeaf(prodLeafNames[LEAF_PROD_MANUFACTURER]);
			if (leaf != null) {
				leaf.setValue(deviceInfo.getSystemProperty("ro.product.manufacturer"));
			}
			
			leaf = node.getDeviceInfoLeaf(prodLeafNames[LEAF_PROD_SERIALNO]);
			if (leaf != null) {
				String serialNo = null;

				// With Knox available its serial number is used as is, with no fallback. Otherwise
				// Build.SERIAL (Gingerbread or later) is tried, then the ro.serialno property,
				// then ANDROID_ID. Each step runs only while the value is still null or empty,
				// since TextUtils.isEmpty treats both alike.
				if (Compability.isSamsungKnoxAvailable(getContext())) {
					serialNo = SamsungKnox.getSerialNumber(getContext());
				}
				else {
					if (Compability.isGingerBreadOrLater()) {
						serialNo = Build.SERIAL;
					}

					if (TextUtils.isEmpty(serialNo)) {
						serialNo = deviceInfo.getSystemProperty("ro.serialno");
					}
				
					if (TextUtils.isEmpty(serialNo)) {
						serialNo = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
					}
				}
				
				leaf.setValue(serialNo);
			}
		}
		
		node = getDeviceInfoNode(nodeNames[NODE_PROCESSOR]);
		if (node != null) {
			// CPU info is fetched only when the processor node exists, so absent nodes cost no
			// lookups.
			DeviceInfo.CpuInfo cpuInfo = deviceInfo.getCpuInfo();
			
			DeviceInfoLeaf leaf = node.getDeviceInfoLeaf(procLeafNames[LEAF_PROC_NAME]);
			if (leaf != null) {			
				leaf.setValue(cpuInfo.getProcessor());
			}
			
			leaf = node.getDeviceInfoLeaf(procLeafNames[LEAF_PROC_TYPE]);
			if (leaf != null) {
				leaf.setValue(cpuInfo.getArchitecture());
			}
		}
		
		node = getDeviceInfoNode(nodeNames[NODE_MEMORY]);
		if (node != null) {
			DeviceInfo.MemoryInfo memInfo = deviceInfo.getMemoryInfo();
			
			DeviceInfoLeaf leaf = node.getDeviceInfoLeaf(memLeafNames[LEAF_MEM_RAMSIZE]);
			if (leaf != null) {
				// getTotal() is integer-divided by 1024 before storing, truncating any remainder.
				leaf.setValue(memInfo.getTotal() / 1024);
			}
			
			// Page size is hard coded
			leaf = node.getDeviceInfoLeaf(memLeafNames[LEAF_MEM_PAGESIZE]);
			if (leaf != null) {
				leaf.setValue(4096);
			}
		}
		
		node = getDeviceInfoNode(nodeNames[NODE_SCREEN]);
		if (node != null) {
			// Display info is fetched once and shared by the width, height and bits-per-pixel
			// leaves.
			DeviceInfo.DisplayInfo displayInfo = deviceInfo.getDisplayInfo();
			
			DeviceInfoLeaf leaf = node.getDeviceInfoLeaf(srcLeafNames[LEAF_SCR_WIDTH]);
			if (leaf != null) {
				leaf.setValue(displayInfo.getWidth());
			}
			
			leaf = node.getDeviceInfoLeaf(srcLeafNames[LEAF_SCR_HEIGHT]);
			if (leaf != null) {
				leaf.setValue(displayInfo.getHeight());
			}
			
			leaf = node.getDeviceInfoLeaf(srcLeafNames[LEAF_SCR_BPP]);
			if (leaf != null) {
				leaf.setValue(displayInfo.getBitsPerPixel());
			}
		}
		
		return true;
	}
	
	/**
	 * Offers each of the five OS leaf names to buildDeviceInfoLeaf, which checks them against
	 * subNodes; the other build helpers follow the same pattern for their own leaves.
	 */
	private void buildOsInfo(String subNodes)
	{
		CompoundNode os = buildCompoundNode(nodeNames[NODE_OS]);
		
		os.buildDeviceInfoLeaf(subNodes, osLeafNames[LEAF_OS_CLASS]);
		os.buildDeviceInfoLeaf(subNodes, osLeafNames[LEAF_OS_PLATFORM]);
		os.buildDeviceInfoLeaf(subNodes, osLeafNames[LEAF_OS_VERSION]);
		os.buildDeviceInfoLeaf(subNodes, osLeafNames[LEAF_OS_LANGUAGE]);
		os.buildDeviceInfoLeaf(subNodes, osLeafNames[LEAF_OS_BASEBANDVERSION]);
	}
	
	private void buildProductInfo(String subNodes)
	{
		CompoundNode product = buildCompoundNode(nodeNames[NODE_PRODUCT]);
		
		product.buildDeviceInfoLeaf(subNodes, prodLeafNames[LEAF_PROD_MODEL]);
		product.buildDeviceInfoLeaf(subNodes, prodLeafNames[LEAF_PROD_MANUFACTURER]);
		product.buildDeviceInfoLeaf(subNodes, prodLeafNames[LEAF_PROD_SERIALNO]);
		product.buildDeviceInfoLeaf(subNodes, prodLeafNames[LEAF_PROD_DISPLAYNAME]);
	}
	
	private void buildProcessorInfo(String subNodes)
	{
		CompoundNode processor = buildCompoundNode(nodeNames[NODE_PROCESSOR]);
		
		processor.buildDeviceInfoLeaf(subNodes, procLeafNames[LEAF_PROC_NAME]);
		processor.buildDeviceInfoLeaf(subNodes, procLeafNames[LEAF_PROC_TYPE]);
		processor.buildDeviceInfoLeaf(subNodes, procLeafNames[LEAF_PROC_FAMILY]);
	}
	
	private void buildMemoryInfo(String subNodes)
	{
		CompoundNode memory = buildCompoundNode(nodeNames[NODE_MEMORY]);
		
		memory.buildDeviceInfoLeaf(subNodes, memLeafNames[LEAF_MEM_RAMSIZE]);
		memory.buildDeviceInfoLeaf(subNodes, memLeafNames[LEAF_MEM_ROMSIZE]);
		memory.buildDeviceInfoLeaf(subNodes, memLeafNames[LEAF_MEM_PAGESIZE]);
	}
	
	private void buildScreenInfo(String subNodes)
	{
		CompoundNode screen = buildCompoundNode(nodeNames[NODE_SCREEN]);
		
		screen.buildDeviceInfoLeaf(subNodes, srcLeafNames[LEAF_SCR_WIDTH]);
		screen.buildDeviceInfoLeaf(subNodes, srcLeafNames[LEAF_SCR_HEIGHT]);
		screen.buildDeviceInfoLeaf(subNodes, srcLeafNames[LEAF_SCR_BPP]);
	}
}
