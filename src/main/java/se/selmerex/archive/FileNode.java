package se.selmerex.archive;

import java.io.File;
import java.io.IOException;

import se.selmerex.util.Util;

/**
 *  The FileNode class represents files.
 */
public class FileNode extends StreamNode {
	protected ArchiveInternal.FileNodeHeader header;
	
	protected FileNode(String name, ArchiveNode parent) {
		// No stream is bound yet. Content becomes available after read() or through getStream().
		super(name, null, parent, NODE_TYPE_FILE);

		header = new ArchiveInternal.FileNodeHeader();
		header.size = 0;
		header.modifiedDateLo = 0;
		header.modifiedDateHi = 0;
		header.checksum = 0;
		header.attributes = 0;
    }
    /**
     *  Returns a FileNodeInfo object representing the properties of this file node.
     * @return Returns a FileNodeInfo object wrapping information about this file.
     */
    public FileNodeInfo getFileInfo() {
        return new FileNodeInfo(header);
    }

    /**
     *  Creates a File of the contents of this FileNode, at the specified path.
     * @param path Specifies the path the file is to be written to.
     * @throws RevivalArchiveException
     */
    public void writeToFile(String path) throws RevivalArchiveException {
        byte[] buffer = new byte[8192];

        // Create a FileStream to read from and to write to.
        FileArchiveStream fileArchiveStream = FileArchiveStream.create(resolveWithinPath(path, name), IArchiveStream.STREAM_MODE_WRITE | IArchiveStream.STREAM_MODE_CREATE);
        IArchiveStream stream = getStream();

        // Read from this stream and write to fileArchiveStream until there is no more data.
        int r;

        while ((r = stream.read(buffer, 0, buffer.length)) > 0) {
            fileArchiveStream.write(buffer, 0, r);
        }

        // Free the resources allocated.
        fileArchiveStream.free();
        stream.free();
    }

    private static File resolveWithinPath(String path, String name) throws RevivalArchiveException {
        File target = new File(Util.combinePath(path, name));
        try {
            // Canonical paths resolve "..". Appending the separator stops base "/out" from
            // accepting "/outside/x".
            String basePath = new File(path == null ? "" : path).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            // Rejects node names such as "../x" that would leave the target directory.
            if (!target.getCanonicalPath().startsWith(basePath)) {
                throw new RevivalArchiveException("File name points outside of the target path");
            }
        } catch (IOException e) {
            throw new RevivalArchiveException(e);
        }
        return target;
    }

    /**
     *  Writes the content of this file node to the specified stream.
     * @param stream Specifies the stream to write the data to.
     * @throws RevivalArchiveException
     */
    @Override
    public void write(IArchiveStream stream) throws RevivalArchiveException {
        IArchiveStream fileStream = null;
        File f = new File(name);
        byte[] headerBytes;

        // A readable node was loaded from an archive. Otherwise name is the path of a local file
        // to add.
        if (isReadable()) {
            // Reading from an existing file node.
            if (!stream.getExcludeContent()) {
                fileStream = getStream();
            }

            headerBytes = ArchiveInternal.getFileNodeHeader(getFileInfo()).getBytes();
        }
        else {
            // Create a stream of the file to be added.
            if (!stream.getExcludeContent()) {
                fileStream = FileArchiveStream.create(name, IArchiveStream.STREAM_MODE_READ);
            }

            // Write the header and then the content of the file directly.
            headerBytes = ArchiveInternal.getFileNodeHeader(f).getBytes();
        }

        // Set the file name as the node name (not the path to the file).
        String name = this.name;
        String baseName = f.getName();
        // The node header carries only the base name: "/tmp/a.txt" is written as "a.txt". The full
        // name is restored below.
        this.name = baseName;

        // Write the node header.
        super.writeNodeHeader(stream);

        // Write the file header.
        stream.write(headerBytes, 0, headerBytes.length);

        // Restored because the unreadable branch needs the full local path again.
        this.name = name;

        if (fileStream != null) {
            // Write the bytes of the file.
            byte[] buffer = new byte[8192];
            int r;

            while ((r = fileStream.read(buffer, 0, buffer.length)) > 0) {
                stream.write(buffer, 0, r);
            }

            // Free the stream resources.
            fileStream.free();
        }
    }

    /**
     *  Reads a file from the specified stream.
     * @param stream Specifies the stream to expand the archive from.
     * @throws RevivalArchiveException
     */
    @Override
    public void read(IArchiveStream stream) throws RevivalArchiveException {
        byte[] headerBuffer = new byte[ArchiveInternal.FileNodeHeader.getSize()];

        // Read the FileNodeHeader bytes.
        stream.read(headerBuffer, 0, ArchiveInternal.FileNodeHeader.getSize());

        // Convert it to a FileNodeHeader.
        header = ArchiveInternal.FileNodeHeader.fromBytes(headerBuffer);

        // Set the offset for this node so that it can be re-read later on.
        offset = stream.seek(0, IArchiveStream.SEEK_ORIGIN_CURRENT);
        streamSize = header.size;

        // With content excluded, no bytes follow the header, so there is nothing to skip and the
        // node stays unreadable.
        if (!stream.getExcludeContent()) {
            // Jump to the next node.
            stream.seek(header.size, IArchiveStream.SEEK_ORIGIN_CURRENT);

            // This node can now be read from at any given time.
            readable = true;
        }

        // Set the stream object for the ArchiveNode sub-class.
        setUnderlyingStream(stream);
    }
}
