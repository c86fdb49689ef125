package se.selmerex.archive;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

import se.selmerex.util.Stream;

/**
 * The ArchiveStream class is an abstract class used as a base class for all streams available in the ARCFS structure.
 */
public abstract class ArchiveStream implements IArchiveStream {
    /**
     * A lockEndOffset of 0 means no region is locked. When a region is set, the file pointer must
     * stay between lockOffset and lockEndOffset.
     */
    protected Stream stream = null;                     // Underlying stream object.
    protected int streamMode = STREAM_MODE_READ;        // Stream access mode.
    protected long lockOffset = 0;                      // Beginning of the internal locked region.
	protected long lockEndOffset = 0;                   // End of the internal locked region.
	protected boolean excludeContent = false;           // For stream writing only.
    protected boolean duplicated = false;               // Prevents deleting the file on free if duplicated.


    // Verifies whether an operation is allowed or not, and returns an error if failed.
    // This is to make sure we don't operate within user-defined lock boundaries.
    protected int checkLockedStream(int length) {
		// When no region is locked, the requested length is returned unchanged.
		long p = lockEndOffset;
		
		try {
			if (p > 0) {
				// Get the current position.
                p = stream.getFilePointer();

				// A position equal to lockEndOffset is allowed, so that end-of-region can be
				// reported as END_OF_FILE rather than access denied.
				if (p < (lockOffset) || p > lockEndOffset) {
					return RevivalArchive.RESULT_ACCESS_DENIED;
                } else if ((p + length) > lockEndOffset) {
					// Cap the length at end of locked stream, but return an error code.
					length = (int) (lockEndOffset - p);						
					
					if (length == 0) {
						// The same int returns either a length or a result code.
						length = RevivalArchive.RESULT_END_OF_FILE;
                    }
                }
			}
		}
		catch (IOException e) {
            // An I/O failure is turned into a result code rather than thrown.
            length = RevivalArchive.RESULT_ERROR;
		}
		
		return length;
	}
	
	protected void verifyStream() throws RevivalArchiveException {
		// We must have an underlying stream to operate on.
		if (stream == null) {
			throw new RevivalArchiveException("No underlying stream to operate on", RevivalArchive.RESULT_ERROR);
		}			
	}
	
	/**
	 * required is a STREAM_MODE bit. The return is the usable length, possibly capped, or
	 * RESULT_END_OF_FILE.
	 */
	protected int verifyContext(byte[] buffer, int startOffset, int length, int required) throws RevivalArchiveException {
		verifyStream();
		
		if (buffer == null) {
			throw new RevivalArchiveException("buffer must not be null", RevivalArchive.RESULT_ERROR);
		}
		
		if (startOffset > buffer.length) {
			throw new RevivalArchiveException("Offset points beyond buffer size", RevivalArchive.RESULT_ERROR);
        }
		
		// Checking the stream access permissions.
		if ((streamMode & required) == 0) {
			throw new RevivalArchiveException("Access denied to requested mode", RevivalArchive.RESULT_ACCESS_DENIED);
		}
		
        // Check for any region locking.
		int actualLength = checkLockedStream(length);

        // END_OF_FILE is passed on to the caller. Any other code becomes an exception.
        if (actualLength < 0 && actualLength != RevivalArchive.RESULT_END_OF_FILE) {
			throw new RevivalArchiveException("Access denied to requested region", actualLength);
		}
		
		return actualLength;
	}
		
	@Override
    protected void finalize() throws Throwable {
        free();
        super.finalize();
    }
	
	@Override
    public void free() {
		// We must remember to free any resources that are allocated.
		if (stream != null) {
			try { stream.close(); }
			catch (IOException e) { e.printStackTrace(); }

            // Nulling the stream means a second free() does nothing, and later operations fail in
            // verifyStream.
            stream = null;
        }
	}

    @Override
    public boolean getExcludeContent() {
		return excludeContent;
	}

	/**
     * Returns the size of the locked region, or the total size of the underlying stream if no region is locked.
     *
     * @return Returns the stream size.
     */
    @Override
    public long getSize() throws RevivalArchiveException {
        verifyStream();
		long size;
		
		if (lockEndOffset > 0) {
			// lock(100, 50) gives a size of 50, whatever the file length is.
			size = lockEndOffset - lockOffset;
		}
		else {
			try {
                size = stream.length();
            } catch (IOException e) {
                throw new RevivalArchiveException(e);
            }
        }

        return size;
    }

    /**
     * Lock the ArchiveStream for usage with the region defined by the offset and size parameters.
     *
     * @param offset Specifies the start of the locked region.
     * @param length Specified the size of the locked region.
     */
    @Override
    public void lock(long offset, long length) throws RevivalArchiveException {
        verifyStream();
		
		if ((streamMode & STREAM_MODE_READ) == 0) {
			throw new RevivalArchiveException("Can not lock region: Access denied", RevivalArchive.RESULT_ACCESS_DENIED);
		}
		
		// Set the offset before locking the region.
		try { stream.seek(offset); } catch (IOException e) {
			throw new RevivalArchiveException(e);
        }
		
		lockOffset = offset;
		lockEndOffset = offset + length;
	}
	
	/**
     * Read a sequence of bytes into the passed buffer, reading offset bytes
     * into the buffer and returning at most length bytes.
     *
     * @param buffer  Buffer to read into
     * @param offset  Offset in bytes from the buffer
     * @param length  Length of bytes to be read from the buffer
     * @return Returns the actual number of bytes read, or -1 if no more data.
     */
    @Override
    public int read(byte[] buffer, int offset, int length) throws RevivalArchiveException {
        int actualLength = verifyContext(buffer, offset, length, STREAM_MODE_READ);
        int read;
		
		if (actualLength == RevivalArchive.RESULT_END_OF_FILE) {
			// Follows the InputStream convention of -1 at the end.
			read = -1;
		}
		else {
			try {
				read = stream.read(buffer, offset, actualLength);
			} catch (IOException e) {
				throw new RevivalArchiveException(e);
			}
		
			// 0 means no data could be read, but InputStream returns -1.
			if (read <= 0) {
				read = -1;
            }
        }
		
		return read;
	}

    @Override
    public long seek(long offset, int origin) throws RevivalArchiveException {
        verifyStream();
		
		try {
			if (origin == SEEK_ORIGIN_CURRENT) {
				// seek from current position
				long p = stream.getFilePointer();
				
				// Turns the absolute pointer into a region-relative one, because lockOffset is
				// added back below. With the lock at 100 and the pointer at 130, seeking +10 gives
				// 40, then 140.
				offset += p - lockOffset;
			}
			else if (origin == SEEK_ORIGIN_END) {
				// seek from end
				long p = getSize();
				
				// With SEEK_ORIGIN_END, a positive offset moves back from the end. With size 50
				// and offset 10, the relative position is 40.
				offset = p - offset;
            }

            // Add any offset if locked.
            if (lockOffset > 0) {
				// A region starting at 0 needs no shift, so skipping this when lockOffset is 0
				// changes nothing.
				offset += lockOffset;
            }

            // Now perform the seek, and return the new read/write position.
            stream.seek(offset);

			return stream.getFilePointer();
        }
        catch (IOException e) {
			throw new RevivalArchiveException(e);
        }
    }

    @Override
    public void setExcludeContent(boolean value) {
		excludeContent = value;
	}
	
	@Override
    public void write(byte[] buffer, int offset, int length) throws RevivalArchiveException {
        int actualLength = verifyContext(buffer, offset, length, STREAM_MODE_WRITE);

		try {
			// A zero length or an END_OF_FILE code writes nothing and raises no error.
			if (actualLength > 0) {
				stream.write(buffer, offset, actualLength);
			}
		} catch (IOException e) {
			throw new RevivalArchiveException(e);
        }
	}

    /**
     * Returns an InputStream object for reading from this IArchiveStream object.
     * If clone is set to false, the current IArchiveStream object is accessed directly.
     *
     * @param clone Specifies whether or not to use a clone of the IArchiveStream object.
     */
    @Override
    public InputStream asInputStream(boolean clone) throws RevivalArchiveException {
        if ((streamMode & STREAM_MODE_READ) == 0) {
            throw new RevivalArchiveException("Can not create InputStream. Underlying stream not readable");
        }

        // With clone false, the adapter shares this stream and rewinds it to the start.
        return new InputArchiveStream(this, clone);
    }

    @Override
    public abstract IArchiveStream cloneStream() throws RevivalArchiveException;

	private class InputArchiveStream extends InputStream {
        private IArchiveStream stream = null;
        private boolean cloned = false;

        public InputArchiveStream(IArchiveStream stream, boolean cloneStream) {
            try {
                if (cloneStream) {
                    this.stream = stream.cloneStream();
                    this.cloned = true;
                }
                else {
                    this.stream = stream;
                    this.stream.seek(0, SEEK_ORIGIN_BEGIN);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int available() throws IOException {
            try {
                long seek = stream.seek(0, SEEK_ORIGIN_CURRENT);
                long end = stream.seek(0, SEEK_ORIGIN_END);

                // Moves back by end - seek to restore the position. The relative-offset rules in
                // seek() cancel the lock offset.
                stream.seek(seek - end, SEEK_ORIGIN_CURRENT);

                return (int) (end - seek);
            }
            catch (RevivalArchiveException e) {
                throw new IOException(e.getMessage());
            }
        }

        @Override
        public int read(@NonNull byte[] b, int off, int len) throws IOException {
            try {
                return this.stream.read(b, off, len);
            } catch (RevivalArchiveException e) {
                throw new IOException(e.getMessage());
            }
        }

        @Override
        public int read(@NonNull byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        @Override
        public long skip(long n) throws IOException {
            try {
                long start = this.stream.seek(0, SEEK_ORIGIN_CURRENT);

                return this.stream.seek(n, SEEK_ORIGIN_CURRENT) - start;
            } catch (RevivalArchiveException e) {
                throw new IOException(e.getMessage());
            }
        }

        @Override
        public int read() throws IOException {
            try {
                byte[] b = new byte[1];
                int r = this.stream.read(b, 0, 1);

                // End of stream.
                if (r <= 0) {
                    return -1;
                }

                // Masking returns 0..255, so a 0xFF byte is not mistaken for the -1 end marker.
                return b[0] & 0xff;
            } catch (RevivalArchiveException e) {
                throw new IOException(e.getMessage());
            }
        }

        @Override
        public void close() {
            // Only a clone is owned by the adapter. A wrapped stream stays open for its owner.
            if (cloned) {
                stream.free();
            }
        }
    }
}
