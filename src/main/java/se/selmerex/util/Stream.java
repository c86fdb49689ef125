package se.selmerex.util;

import java.io.IOException;

/**
 * A random access stream (the subset of {@link java.io.RandomAccessFile} the archive streams use).
 */
public abstract class Stream {
    public abstract void close() throws IOException;

    public abstract long getFilePointer() throws IOException;

    public abstract long length() throws IOException;

    /** Reads up to len bytes; returns the number read, or -1 at the end. */
    public abstract int read(byte[] b, int off, int len) throws IOException;

    /** Sets the absolute position. */
    public abstract void seek(long pos) throws IOException;

    public abstract int skipBytes(int n) throws IOException;

    public abstract void write(byte[] b, int off, int len) throws IOException;
}
