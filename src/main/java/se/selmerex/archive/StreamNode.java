package se.selmerex.archive;

/**
 *  The StreamNode class represents a named stream of bytes; it is the base of FileNode.
 */
public class StreamNode extends ArchiveNode {
    protected IArchiveStream stream = null;     // The source stream, or the archive stream the node was read from.
    protected long offset = 0;                  // Start of the content in the archive stream.
    protected long streamSize = 0;              // Size of the content.
    protected boolean readable = false;         // True when the content can be read from the archive stream.

    /**
     * The size comes from the source stream at once; a null stream leaves it 0.
     */
    StreamNode(String name, IArchiveStream stream, ArchiveNode parent) throws RevivalArchiveException {
        this(name, stream, parent, NODE_TYPE_STREAM);

        if (stream != null) {
            streamSize = stream.getSize();
        }
    }

    /**
     * For subclasses with their own node type; the size is left for them to set.
     */
    protected StreamNode(String name, IArchiveStream stream, ArchiveNode parent, int nodeType) {
        super(name, parent, nodeType);
        this.stream = stream;
    }

    /**
     *  Returns a boolean value indicating whether the content can be read from an archive stream.
     * @return Returns true if the node was read from an archive with its content.
     */
    public boolean isReadable() {
        return readable;
    }

    /**
     *  Returns the size of the content of this node.
     * @return Returns the content size in bytes.
     */
    public long getStreamSize() {
        return streamSize;
    }

    /**
     *  Returns a stream of the content of this node: a clone of the archive stream limited to the content
     * if the node was read from an archive (the caller frees it), otherwise the stream the node was added with.
     * @return Returns the content stream.
     * @throws RevivalArchiveException
     */
    public IArchiveStream getStream() throws RevivalArchiveException {
        if (!readable) {
            return stream;
        }

        IArchiveStream s = stream.cloneStream();
        // Limits the clone to this node's content, from offset for streamSize bytes.
        s.lock(offset, streamSize);
        return s;
    }

    protected void setUnderlyingStream(IArchiveStream stream) {
        this.stream = stream;
    }

    /**
     *  Writes only the node header and name of this node.
     * @param stream Specifies the stream to write to.
     * @throws RevivalArchiveException
     */
    protected void writeNodeHeader(IArchiveStream stream) throws RevivalArchiveException {
        super.write(stream);
    }

    @Override
    public void write(IArchiveStream stream) throws RevivalArchiveException {
        IArchiveStream source = getStream();
        ArchiveInternal.StreamNodeHeader header = new ArchiveInternal.StreamNodeHeader();

        if (source != null) {
            // A node read from an archive keeps the size from its header; an added node asks its
            // source.
            header.size = readable ? streamSize : source.getSize();
            source.seek(0, IArchiveStream.SEEK_ORIGIN_BEGIN);
        }

        // The node header and name must come first, since read() expects the StreamNodeHeader
        // right after the name.
        writeNodeHeader(stream);

        byte[] buffer = header.getBytes();
        stream.write(buffer, 0, buffer.length);

        // With content excluded, only the header is written, so the size is kept but no bytes
        // follow.
        if (source != null && !stream.getExcludeContent()) {
            buffer = new byte[8192];
            int r;

            while ((r = source.read(buffer, 0, buffer.length)) > 0) {
                stream.write(buffer, 0, r);
            }
        }

        // Only the clone made by getStream is freed; a stream the node was added with is left
        // open.
        if (readable) {
            source.free();
        }
    }

    @Override
    public void read(IArchiveStream stream) throws RevivalArchiveException {
        byte[] buffer = new byte[ArchiveInternal.StreamNodeHeader.getSize()];

        stream.read(buffer, 0, buffer.length);
        streamSize = ArchiveInternal.StreamNodeHeader.fromBytes(buffer).size;

        // The content starts here; skip it unless it was excluded.
        offset = stream.seek(0, IArchiveStream.SEEK_ORIGIN_CURRENT);

        // When content is excluded, the stream is already at the next node and the node stays
        // unreadable.
        if (!stream.getExcludeContent()) {
            stream.seek(streamSize, IArchiveStream.SEEK_ORIGIN_CURRENT);
            readable = true;
        }

        // Later getStream calls clone this archive stream.
        setUnderlyingStream(stream);
    }
}
