/*
 * Implements Stream over a RandomAccessFile opened in the given mode, passing each call straight
 * through. After close the file reference is null, so every other method throws IOException from
 * validateFile. Repeated close calls do nothing.
 */
package se.selmerex.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileStream extends Stream
{
	private RandomAccessFile file = null;
	
	
	/**
	 * 
	 * @throws FileNotFoundException 
	 * 
	 */
	public FileStream( File file, String readWriteMode ) throws FileNotFoundException
	{
		// The mode string follows RandomAccessFile, e.g. "r" or "rw".
		this.file = new RandomAccessFile( file, readWriteMode );
	}
	
	
	@Override
	public void close() throws IOException 
	{
		if( file != null )
		{
			file.close();
			file = null;
		}
	}

	
	@Override
	public long getFilePointer() throws IOException
	{
		validateFile();
		
		return( file.getFilePointer() );
	}

	
	@Override
	public long length() throws IOException 
	{
		validateFile();
		
		return( file.length() );
	}

	
	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException, IndexOutOfBoundsException
	{
		validateFile();
		
		// Returns the number of bytes read, or -1 at end of file, as RandomAccessFile does.
		return( file.read( buffer, offset, length ) );
	}

	
	@Override
	public void seek(long pos) throws IOException 
	{
		validateFile();
		
		file.seek( pos );
	}

	
	@Override
	public int skipBytes(int count) throws IOException 
	{
		validateFile();
		
		return( file.skipBytes( count ) );
	}
	
	
	@Override
	public void write( byte[] buffer, int offset, int count ) throws IOException
	{
		validateFile();
		
		file.write( buffer, offset, count );
	}

	
	/**
	 * Validates underlying file object and throws an IOException if the file
	 * object is null
	 * 
	 * @throws IOException 
	 * 
	 */
	private void validateFile() throws IOException
	{
		if( file == null )
			throw new IOException( "Underlying file object must not be null" );
	}
}
