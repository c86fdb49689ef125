package se.selmerex.archive;

/**
 *  The FileNodeInfo class represents information of a file associated with a file node.
 */
public class FileNodeInfo {
		private long size = 0;
		private int attributes = 0;
		private int checksum = 0;
		private long modified = 0;
        FileNodeInfo(ArchiveInternal.FileNodeHeader header) {
            size = header.size;
            checksum = header.checksum;
            attributes = header.attributes;
            // Masking the low half stops a negative value from filling the high 32 bits with ones.
            // hi = 1 and lo = -1 give 0x1FFFFFFFF.
            modified = ((long)header.modifiedDateLo & 0xffffffffL) | (((long)header.modifiedDateHi << 32) & 0xffffffff00000000L);
        }

        /**
         * Returns the size of the file associated with this file node.
         * @return Returns the size of the associated file.
         */
        public long getSize() {
            return size;
        }

        /**
         * Returns the attributes for the file associated with this file node.
         * @return Returns the attributes of the associated file.
         */
        public int getAttributes() {
            return attributes;
        }

        /**
         * Returns the last modified timestamp of the file associated with this file node,
         * combined from the low and high 32-bit halves of the header.
         * @return Returns the last modified timestamp of the associated file.
         */
        public long getModified() {
            return modified ;
        }

    /**
     * Returns the checksum of the file associated with this file node.
     * @return Returns the checksum of the associated file.
     */
    public int getChecksum() { return checksum; }
	}
