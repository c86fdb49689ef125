/*
 * Defines the fixed-size records of the archive format and the helpers that fill them. Each record
 * class pairs a static getSize with getBytes, which writes the fields in declaration order into a
 * little-endian buffer, and fromBytes, which reads them back in that same order, so getSize must
 * equal the summed field widths. The static helpers build a FileNodeHeader from a FileNodeInfo or
 * a File on disk, copy the description in and out of an ArchiveHeader, check magic and version,
 * and apply stored modification time and read-only state back onto a file.
 */
package se.selmerex.archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import se.selmerex.util.Util;

/**
 *  The binary layout of an archive (little-endian): an ArchiveHeader, then the nodes below the root in
 * pre-order, each a NodeHeader and its UTF-8 name; a file node goes on with a FileNodeHeader, a stream
 * node with a StreamNodeHeader, then the content unless it is excluded.
 */
final class ArchiveInternal {
    /**
     * verifyArchiveHeader compares this together with ARCHIVE_VERSION, so a header with any other
     * value is rejected.
     */
    private static final int ARCHIVE_MAGIC = 0x414c5652; // "RVLA"
    private static final int ARCHIVE_VERSION = 1;
    /**
     * Fixed byte width of the description field; setArchiveHeaderDescription cuts longer text at
     * this many bytes.
     */
    private static final int DESCRIPTION_SIZE = 120;

    // Windows FILE_ATTRIBUTE_* bits.
    private static final int FILE_ATTRIBUTE_READONLY = 0x01;
    /**
     * Written for writable files only; the reading side tests just the FILE_ATTRIBUTE_READONLY
     * bit.
     */
    private static final int FILE_ATTRIBUTE_NORMAL = 0x80;

    private ArchiveInternal() {
    }

    /**
     * Every record goes through this, so multi-byte fields are little-endian whatever the
     * platform's native order.
     */
    private static ByteBuffer buffer(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    static final class ArchiveHeader {
        int magic = ARCHIVE_MAGIC;
        int version = ARCHIVE_VERSION;
        byte[] description = new byte[DESCRIPTION_SIZE];    // UTF-8, zero padded.

        /**
         * 4-byte magic plus 4-byte version plus 120 description bytes gives 128.
         */
        static int getSize() { return 8 + DESCRIPTION_SIZE; }

        byte[] getBytes() {
            byte[] bytes = new byte[getSize()];
            // The put order must match the get order in fromBytes or fields are read back shifted.
            buffer(bytes).putInt(magic).putInt(version).put(description);
            return bytes;
        }

        /**
         * The array must hold at least getSize bytes, otherwise the ByteBuffer gets throw
         * BufferUnderflowException.
         */
        static ArchiveHeader fromBytes(byte[] bytes) {
            ByteBuffer b = buffer(bytes);
            ArchiveHeader header = new ArchiveHeader();
            header.magic = b.getInt();
            header.version = b.getInt();
            b.get(header.description);
            return header;
        }
    }

    static final class NodeHeader {
        short type;
        short flags;        // 1 has children, 2 last sibling, 4 content excluded.
        short nameLength;

        /**
         * Three 2-byte shorts: type, flags, nameLength.
         */
        static int getSize() { return 6; }

        byte[] getBytes() {
            byte[] bytes = new byte[getSize()];
            buffer(bytes).putShort(type).putShort(flags).putShort(nameLength);
            return bytes;
        }

        static NodeHeader fromBytes(byte[] bytes) {
            ByteBuffer b = buffer(bytes);
            NodeHeader header = new NodeHeader();
            header.type = b.getShort();
            header.flags = b.getShort();
            header.nameLength = b.getShort();
            return header;
        }
    }

    static final class FileNodeHeader {
        long size;
        int modifiedDateLo;     // Windows FILETIME, low and high halves.
        int modifiedDateHi;
        int checksum;           // CRC32.
        int attributes;

        /**
         * One 8-byte long plus four 4-byte ints is 24.
         */
        static int getSize() { return 24; }

        byte[] getBytes() {
            byte[] bytes = new byte[getSize()];
            buffer(bytes).putLong(size).putInt(modifiedDateLo).putInt(modifiedDateHi).putInt(checksum).putInt(attributes);
            return bytes;
        }

        static FileNodeHeader fromBytes(byte[] bytes) {
            ByteBuffer b = buffer(bytes);
            FileNodeHeader header = new FileNodeHeader();
            header.size = b.getLong();
            header.modifiedDateLo = b.getInt();
            header.modifiedDateHi = b.getInt();
            header.checksum = b.getInt();
            header.attributes = b.getInt();
            return header;
        }
    }

    static final class StreamNodeHeader {
        long size;

        static int getSize() { return 8; }

        byte[] getBytes() {
            byte[] bytes = new byte[getSize()];
            buffer(bytes).putLong(size);
            return bytes;
        }

        static StreamNodeHeader fromBytes(byte[] bytes) {
            StreamNodeHeader header = new StreamNodeHeader();
            header.size = buffer(bytes).getLong();
            return header;
        }
    }

    static ArchiveHeader getArchiveHeader() {
        return new ArchiveHeader();
    }

    /**
     * Stops at the first zero byte or after all 120 bytes, so a description filling the whole
     * field has no terminator; bytes 61 62 63 00 give length 3.
     */
    static String getArchiveHeaderDescription(ArchiveHeader header) {
        int length = 0;
        while (length < DESCRIPTION_SIZE && header.description[length] != 0) {
            length++;
        }
        return new String(header.description, 0, length, StandardCharsets.UTF_8);
    }

    /**
     * Null becomes empty, and the field is zeroed first so bytes of an earlier, longer description
     * do not remain after the new one.
     */
    static void setArchiveHeaderDescription(ArchiveHeader header, String description) {
        byte[] bytes = Util.utf8FromString(description == null ? "" : description);
        Arrays.fill(header.description, (byte) 0);
        System.arraycopy(bytes, 0, header.description, 0, Math.min(bytes.length, DESCRIPTION_SIZE));
    }

    static boolean verifyArchiveHeader(ArchiveHeader header) {
        return header.magic == ARCHIVE_MAGIC && header.version == ARCHIVE_VERSION;
    }

    /**
     * The cast keeps the low 32 bits and the unsigned shift the high 32; a modified value of
     * 0x0000000100000002 gives lo 2 and hi 1.
     */
    static FileNodeHeader getFileNodeHeader(FileNodeInfo info) {
        FileNodeHeader header = new FileNodeHeader();
        header.size = info.getSize();
        header.modifiedDateLo = (int) info.getModified();
        header.modifiedDateHi = (int) (info.getModified() >>> 32);
        header.checksum = info.getChecksum();
        header.attributes = info.getAttributes();
        return header;
    }

    /**
     * A file that cannot be opened surfaces as a RevivalArchiveException wrapping the
     * FileNotFoundException; the checksum reads the whole file.
     */
    static FileNodeHeader getFileNodeHeader(File file) throws RevivalArchiveException {
        FileNodeHeader header = new FileNodeHeader();
        long fileTime = Util.unixTimeToWindowsFileTime(file.lastModified());
        header.size = file.length();
        header.modifiedDateLo = (int) fileTime;
        header.modifiedDateHi = (int) (fileTime >>> 32);
        try {
            // A CRC32 value fits in 32 bits, so the int cast keeps it whole.
            header.checksum = (int) Util.crc32FromInputStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            throw new RevivalArchiveException(e);
        }
        header.attributes = file.canWrite() ? FILE_ATTRIBUTE_NORMAL : FILE_ATTRIBUTE_READONLY;
        return header;
    }

    /**
     * A stored time of 0 is taken as unset and leaves the file's time alone; only the read-only
     * bit is applied, and it is never cleared here.
     */
    static void setFileAttributes(File file, FileNodeInfo info) {
        if (info.getModified() != 0) {
            file.setLastModified(Util.windowsFileTimeToUnixTime(info.getModified()));
        }
        if ((info.getAttributes() & FILE_ATTRIBUTE_READONLY) != 0) {
            file.setReadOnly();
        }
    }
}
