package se.selmerex.archive;

/**
 *  The ArchiveInfo class describes a loaded or created archive.
 */
public class ArchiveInfo {
    /**
     * Built only inside the package, from the header of the archive.
     */
    ArchiveInfo(ArchiveInternal.ArchiveHeader header) {
    }
}
