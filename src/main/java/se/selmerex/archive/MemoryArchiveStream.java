/*
 * Wraps a byte array in a MemoryStream so it can be used as an archive stream with a given mode.
 * Cloning copies the lock bounds and mode, then gives the clone its own MemoryStream and seeks it
 * to position 0.
 */
package se.selmerex.archive;

import se.selmerex.util.MemoryStream;

public class MemoryArchiveStream extends ArchiveStream {

	public static MemoryArchiveStream create(byte[] buffer, int mode) throws RevivalArchiveException {
		return new MemoryArchiveStream(buffer, mode);
	}
	
	/**
	 * A null buffer is rejected up front, and any exception from building the MemoryStream is
	 * rethrown as a RevivalArchiveException.
	 */
	private MemoryArchiveStream(byte[] buffer, int mode) throws RevivalArchiveException {
		if (buffer==null)
			throw new RevivalArchiveException("buffer must not be null");
		
		streamMode = mode;
		
		try {
			this.stream = new MemoryStream(buffer);
		} catch (Exception e) {
			throw new RevivalArchiveException(e);
		}
	}

	private MemoryArchiveStream(MemoryArchiveStream stream, boolean deepClone) {
		this.lockEndOffset = stream.lockEndOffset;
		this.lockOffset = stream.lockOffset;
		this.streamMode = stream.streamMode;
		
		// A deep clone gets its own MemoryStream object, so its position is independent of the
		// source. A shallow clone shares the stream object and its position.
		if (deepClone) {
			this.stream = new MemoryStream(((MemoryStream)stream.stream).getMemory());
		} else {
			this.stream = stream.stream;
		}
	}
	
	@Override
	public IArchiveStream cloneStream() throws RevivalArchiveException {
		MemoryArchiveStream clone = new MemoryArchiveStream(this, true);
		
		if (clone.stream==null) {
			throw new RevivalArchiveException("Failed to clone underlying stream");
		}
		
		// The new memory stream starts at the beginning of the buffer, so move it into the copied lock.
		clone.seek(0, SEEK_ORIGIN_BEGIN);
		
		return clone;
	}
}
