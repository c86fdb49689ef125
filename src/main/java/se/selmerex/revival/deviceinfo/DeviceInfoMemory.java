/*
 * Reports free and total memory as two leaves of a "memory" node. build always creates both
 * leaves, and render reads one MemoryInfo snapshot from the shared DeviceInfo and writes each
 * value integer-divided by 1024.
 */
package se.selmerex.revival.deviceinfo;

public class DeviceInfoMemory extends DeviceInfoNode
{
    public static final int LEAF_MEM_FREE = 0;
    public static final int LEAF_MEM_TOTAL = 1;

    public static final String[] memLeafNames = new String[] { "free", "total" };

    public DeviceInfoMemory()
    {
        super(getNodeName(), DIN_FLAG_RENDERABLE);
    }

    public static String getNodeName()
    {
        return "memory";
    }

    /**
     * Both leaves are requested unconditionally, and buildDeviceInfoLeaf decides against rootNode
     * whether each is kept.
     */
    @Override
    public boolean build(String rootNode)
    {
        buildDeviceInfoLeaf(rootNode, memLeafNames[LEAF_MEM_FREE]);
        buildDeviceInfoLeaf(rootNode, memLeafNames[LEAF_MEM_TOTAL]);

        return true;
    }

    @Override
    public boolean render()
    {
        boolean ok = false;

        DeviceInfo DevInfo = getDeviceInfo();
        // Without a DeviceInfo nothing is written and render returns false.
        if (DevInfo != null)
        {
            DeviceInfo.MemoryInfo Meminfo = DevInfo.getMemoryInfo();

            DeviceInfoLeaf leaf = null;
            leaf = getDeviceInfoLeaf(memLeafNames[LEAF_MEM_FREE]);
            if (leaf != null)
            {
                // Integer division truncates, so 2047 is stored as 1.
                leaf.setValue(Meminfo.getFree() / (long) 1024);
            }

            leaf = getDeviceInfoLeaf(memLeafNames[LEAF_MEM_TOTAL]);
            if (leaf != null)
            {
                leaf.setValue(Meminfo.getTotal() / (long) 1024);
            }

            ok = true;
        }

        return ok;
    }
}
