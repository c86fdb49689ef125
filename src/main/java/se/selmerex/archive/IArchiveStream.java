/*
 * Describes the seekable, lockable byte stream that the archive code reads and writes nodes
 * through. Mode values are bit flags meant to be OR-ed, so READWRITE is 0x0003 and CREATE plus
 * WRITE is 0x0006.
 */
package se.selmerex.archive;

import java.io.InputStream;

public interface IArchiveStream {
	public static final int SEEK_ORIGIN_BEGIN = 0;
	public static final int SEEK_ORIGIN_CURRENT = 1;
	public static final int SEEK_ORIGIN_END = 2;
	
	public static final int STREAM_MODE_READ = 0x0001;
	public static final int STREAM_MODE_WRITE = 0x0002;
	public static final int STREAM_MODE_READWRITE = STREAM_MODE_READ | STREAM_MODE_WRITE;
	public static final int STREAM_MODE_CREATE = 0x0004;
	public static final int STREAM_MODE_TEMPORARY = 0x0008;
	public static final int STREAM_MODE_ALL = 0xFFFF;
	
	boolean getExcludeContent();
	void setExcludeContent(boolean value);
	
	long seek(long offset, int origin) throws RevivalArchiveException;
	
	/**
	 * Archive callers loop until this returns 0 or less, and the inflate loop stops on -1.
	 */
	int read(byte[] buffer, int offset, int length) throws RevivalArchiveException;
	
	void write(byte[] buffer, int offset, int length) throws RevivalArchiveException;
	
	void lock(long startOffset, long endOffset) throws RevivalArchiveException;
	
	long getSize() throws RevivalArchiveException;
	
	IArchiveStream cloneStream() throws RevivalArchiveException;
	InputStream asInputStream(boolean clone) throws RevivalArchiveException;
	
	void free();
}
