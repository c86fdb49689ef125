package se.selmerex.util;

import java.io.EOFException;
import java.io.IOException;

/**
 * Represents a Memory-based {@link Stream} implementation that performs 
 * buffered reads and writes based on a byte array.
 * 
 */
public class MemoryStream extends Stream {

    //-----------------------------------------------------------------------------
    //  Class Properties
    //-----------------------------------------------------------------------------
    
    /** Default number of bytes to expand buffer by. */
   	private static final int EXPAND_CHUNK_SIZE = 4096;

   	//-----------------------------------------------------------------------------
    //  Instance Properties
    //-----------------------------------------------------------------------------
   	
   	/** The byte array buffer. */
    byte[] mem = null;

    /** The buffer pointer position. */
    int pos = 0;

    /** The number of bytes of data in the buffer. */
    int count = 0;
    
    //-----------------------------------------------------------------------------
    //  Interface
    //-----------------------------------------------------------------------------
   
	/**
	 * Initializes a new instance of MemoryStream with the specified capacity. 
	 * 
	 * @see #mem
	 * @see #pos
	 */
	public MemoryStream(int capacity) {
	    mem = new byte[capacity];
	}
	
	/**
	 * Initializes a new instance of MemoryStream with the specified data.
	 * 
	 * @see #mem
	 * @see #pos
	 */
	public MemoryStream(byte[] buf) {
	    mem = buf;
	    count = buf.length;
	}
		
    /**
     * Returns the byte buffer content as an array.
     * 
     * @return byte array
     * @throws IOException when an inconsistent internal state occurred, i.e. a null buffer.
     */
    public byte[] getBytes() throws IOException {
        validateBuffer();
        byte[] buf = new byte[pos];
        System.arraycopy(mem, 0, buf, 0, pos);
        return buf;
    }
    
    /**
     * Returns the underlying memory buffer.
     * 
     * @return internal byte array buffer
     */
    public byte[] getMemory() {
    	return mem;
    }
    
	/* (non-Javadoc)
	 * @see se.selmerex.util.Stream#close()
	 */
	@Override
	public void close() throws IOException {
		if (mem != null) {
			mem = null;
			pos = 0;
		}
	}

	/* (non-Javadoc)
	 * @see se.selmerex.util.Stream#getFilePointer()
	 */
	@Override
	public long getFilePointer() throws IOException {
		validateBuffer();
		return (long)pos;
	}

	/* (non-Javadoc)
	 * @see se.selmerex.util.Stream#length()
	 */
	@Override
	public long length() throws IOException {
		validateBuffer();
		return (long)count;
	}

	/* (non-Javadoc)
	 * @see se.selmerex.util.Stream#read(byte[], int, int)
	 */
	@Override
	public int read(byte []b, int off, int len) throws IOException, 
	IndexOutOfBoundsException, EOFException {
		int bytesRead = -1;
    	
    	validateBuffer();

    	if (off < 0 || off+len > b.length) {
    		throw new IndexOutOfBoundsException();
    	}

    	// check if we are at/beyond end of data
    	if (pos < count) {

    		// attempt to read beyond end of data?
    		if (len > (count - pos)) {
    			bytesRead = count - pos; // read to end
    		}
    		else {
    			bytesRead = len; // read number of specified bytes
    		}
    		System.arraycopy(mem, pos, b, off, bytesRead);
    		pos += bytesRead;
    	}
		
    	return bytesRead;
	}

	/* (non-Javadoc)
	 * @see se.selmerex.util.Stream#seek(long)
	 */
	@Override
	public void seek(long pos) throws IOException {
		validateBuffer();
		
		if ((pos < 0) || (pos > count)) {
    		throw new IOException();
    	}
    
    	this.pos = (int)pos;
	}

	/* (non-Javadoc)
	 * @see se.selmerex.util.Stream#skipBytes(int)
	 */
	@Override
	public int skipBytes(int n) throws IOException {
		int bytesSkipped = 0;
		
		validateBuffer();
	
		if (n >= 0) {
			// should we skip n bytes or skip to end of buffer?
			if ((pos + n) > count) {
				bytesSkipped = count - pos;
			}
			else {
				bytesSkipped = n;
			}
			pos += bytesSkipped;
		}

		return bytesSkipped;
	}
	
	/* (non-Javadoc)
	 * @see se.selmerex.util.Stream#write(byte[], int, int)
	 */
	@Override
    public void write(byte[] b, int off, int len) throws IOException {
    	validateBuffer();
    	
    	if ((len < 0) || (off < 0) || (off+len) > b.length) {
        	throw new IndexOutOfBoundsException();
    	}
    	
     	if (len > mem.length - pos) {
    		expandBuffer(pos + len + EXPAND_CHUNK_SIZE);
    	}
     	System.arraycopy(b, off, mem, pos, len);
       	pos += len;
       	count = Math.max(count, pos);
     }
	
    
	/*-----------------------------------------------------------------------------
	 * Helper functions.
	 *-----------------------------------------------------------------------------*/

	/**
	 * Validates that the underlying buffer is not null.
	 * 
	 * @throws IOException if null
	 */
	private void validateBuffer() throws IOException {
		if (mem == null) {
			throw new IOException("Underlying buffer must not be null");
        }
	}
	
	/**
	 * Expands the memory buffer to the specified size.
	 * 
	 * @param newsize total size of new buffer
	 * @throws IOException if new size is less than current buffer position
	 */
	private void expandBuffer(int newsize) throws IOException {
		if (newsize < pos) {
        	throw new IOException();
    	}
    	byte[] newmem = new byte[newsize]; 
    	System.arraycopy(mem, 0, newmem, 0, pos);
    	mem = newmem;
	}
	
}
