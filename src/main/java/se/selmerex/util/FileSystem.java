package se.selmerex.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * Wrapper class that provides functionality to perform common file system tasks.
 * 
 *
 */
public final class FileSystem
{
	/**
	 * Deletes a file.
	 * 
	 * @param fullFileName full path to file incl. file name to delete
	 * @return True if deletion was successful
	 */
	public static boolean deleteFile( String fullFileName )
	{
		boolean success=false;
		if( fullFileName != null )
		{
			File file = new File( fullFileName );
			// Files the process cannot write are left in place and reported as false.
			if( file != null && file.exists() && file.canWrite() )
				success = file.delete();
		}
		return success;
	}

	
	/**
	 * Deletes an unknown number of files by applying a wild card filter.
	 * 
	 * @param fullPath full path to where we can find files to delete
	 * @param filter wildcard filter on the form a*.* (hint: if you need extended filtering, try getFiles)
	 * @param recursive True if we should look and delete files from sub dirs as well, false otherwise
	 * @return numeric integer value representing number of deleted files
	 */
	public static int deleteFile( String fullPath, String filter, boolean recursive )
	{
		// Matching ignores case. Matching directories are returned as well, and File.delete
		// removes them only if they are already empty.
		File [] files = getFiles( fullPath, new WildcardFileNameFilter( filter, false ), recursive, 0 );
		int deleted=0;
		if( files != null )
		{
			for( File file: files )
			{
				if( file.canWrite() && file.delete() )
					++deleted;
			}
		}
		return deleted;
	}
	
	
	/**
	 * Deletes the contents of a directory recursively.
	 * 
	 * @param fileOrDirectory
	 */
	public static void deleteRecursive(File fileOrDirectory, boolean deleteRoot) 
	{
	    // Children are removed first because File.delete only removes empty directories; with
	    // deleteRoot false the directory is emptied but kept.
	    if (fileOrDirectory.isDirectory())
	    {
	        File[] children = fileOrDirectory.listFiles();
	        if (children != null)
	            for (File child : children)
	                deleteRecursive(child, true);
	    }

	    if( deleteRoot )
	    	fileOrDirectory.delete();
	}

	/**
	 * Renames a file by moving it to a new location and name.
	 * 
	 * @param fullFileName full file name incl. path
	 * @param newFileName full file name incl. path
	 * @return True if rename was successful
	 */
	public static boolean renameFile( String fullFileName, String newFileName )
	{
		File origFile = new File( fullFileName );
		File newFile = new File( newFileName );
		boolean success = false;
		// An existing target is never overwritten. Missing parent directories of the target are
		// created first, with only '/' taken as a separator.
		if( origFile.exists() && !newFile.exists() )
		{
			File newPath;
			int idx = newFileName.lastIndexOf('/');
			if( idx != -1 )
			{
				newPath = new File( newFileName.substring( 0, idx ) );
				if( !newPath.exists() )
					newPath.mkdirs();
			}
			
			success = origFile.renameTo( newFile );
		}
		return success;
	}


	/**
	 * Copies data from one file to another.
	 * 
	 * @param src The file to copy
	 * @param dst The file to copy to
	 * @return true if copy was OK, false otherwise
	 */
	@SuppressWarnings("resource")
	public static boolean copyFile( File src, File dst )
	{
		boolean success=false;
		if( src.exists() )
		{
		    long bytesCopied=-1;

		    FileChannel inChannel = null;
		    FileChannel outChannel = null;
		    
		    try
		    {
				if (!dst.exists()) 
				{ 
					dst.createNewFile();
				}
		    	
			    inChannel = new FileInputStream(src).getChannel();
			    // Opening the output stream truncates dst, so longer old content does not survive
			    // the copy.
			    outChannel = new FileOutputStream(dst).getChannel();
			    bytesCopied = outChannel.transferFrom(inChannel, 0, inChannel.size());
		    }
		    catch( Exception ex ){}
		    finally
		    {
		    	try
		    	{
		    		if( inChannel != null )
		    			inChannel.close();
		    		if( outChannel != null )
		    			outChannel.close();
		    	} catch( IOException cex ){}
		    }
		    // bytesCopied stays -1 after any exception, so only a full transfer of src.length()
		    // bytes counts as success.
		    success = bytesCopied == src.length();
		}
	    return success;
	}
	
	
	/**
	 * Checks if a file exists.
	 * 
	 * @param fullFileName full file name incl. path to check if it exists
	 * @return true if it exists, false otherwise
	 */
	public static boolean fileExists( String fullFileName )
	{
		File file = new File( fullFileName );
		
		return( file.exists() );
	}
	
	
	/**
	 * Gets the file size for a file
	 * 
	 * @return file size as integer in bytes
	 */
	public static long getFileSize( String fullFileName )
	{
		File file = new File( fullFileName );
		
		// File.length gives 0 for a missing file, so 0 does not prove the file exists.
		return( file.length() );
	}
	
	
	/**
	 * Checks whether a file starts with a zlib block header
	 * 
	 * @return true Returns true if the file corresponds to a zlib block header
	 */
	public static boolean isZlibFile( String fullFileName )
	{
		boolean retval = false;

		byte header[] = new byte[2];
		
		FileInputStream fis = null;
		try 
		{
			fis = new FileInputStream(fullFileName);
			// A file shorter than two bytes leaves zeros in header, which fail the check below.
			fis.read(header, 0, 2);
			
			short CMF = (short)( header[0] & 0xff );
			short FLG = (short)( header[1] & 0xff );
			
			// zlib header rule: CM must be 8 (deflate), CINFO at most 7, and CMF*256+FLG a
			// multiple of 31. For example, 0x78 0x9C gives 30876 = 31*996. CINFO <= 7 keeps CMF
			// below 0x80, so the short cast cannot go negative.
			if( (CMF & 0xf) == 8 && (((CMF >> 4) & 0xf) <= 7) && ((short)( (CMF << 8) + FLG) % 31) == 0 )
				retval=true;
		}
		catch( Exception ex )
		{}
		finally
		{
			if( fis != null )
			{
				try
				{
					fis.close();
				}catch( Exception ex ){}
			}
		}
				
		return( retval );
	}


	/**
	 * Returns a list of files based on a filter. This method is ment to be used when you have no idea how many files that exists
	 * in the file system.
	 * 
	 * @param path root path where to search
	 * @param filter wildcard expression: * and ? is supported
	 * @param recursive true goes down in to sub directories, false does not
	 * @param exclude files bigger than this in bytes. If 0, then no filter will be applied
	 * @return File[]
	 */
	public static File [] getFiles( String path, String filter, boolean recursive, long exclude )
	{
		return getFiles( path, new WildcardFileNameFilter( filter, false ), recursive, exclude );
	}
		
	
	/**
	 * Returns a list of files based on a filter. This method is ment to be used when you have no idea how many files that exists
	 * in the file system.
	 * 
	 * @param path root path where to search
	 * @param filter {@link FilenameFilter} reference, null if no filtering is needed
	 * @param recursive true goes down in to sub directories, false does not
	 * @param exclude files bigger than this in bytes. If 0, then no filter will be applied
	 * @return File[]
	 */
	public static File [] getFiles( String path, FilenameFilter filter, boolean recursive, long exclude )
	{
		File [] files = null;

		if( path != null )
		{
			File root = new File( path );
			files = getFiles( root, filter, recursive, exclude );
		}
		
		return files;
	}

	
	/**
	 * Returns a list of files based on a filter. This method is ment to be used when you have no idea how many files that exists
	 * in the file system.
	 * 
	 * @param root path {@link File} reference
	 * @param filter {@link FilenameFilter} reference, null if no filtering is needed
	 * @param recursive true goes down in to sub directories, false does not
	 * @param exclude files bigger than this in bytes. If 0, then no filter will be applied
	 * @return File[]
	 */
	public static File [] getFiles( File root, FilenameFilter filter, boolean recursive, long exclude )
	{
		ArrayList<File> files = new ArrayList<File>();
		
		// A missing root or a plain file gives null, while an empty directory gives an empty
		// array. A traversal exception keeps the files found so far.
		if( root.exists() && root.isDirectory() )
		{
			try
			{
				internalGetFiles( root, filter, recursive, exclude, files );
			}
			catch( Exception ex ){}
		
			File [] arr=new File[files.size()];
			for( int i=0; i<arr.length; ++i )
				arr[i] = files.get(i);
			
			return arr;
		}
		
		return null;
	}
	
	
	/**
	 * get total bytes from all files in an array of files
	 */
	public static long getTotalBytesFromFiles( File[] files )
	{
		long totalBytes=0;

		if( files != null )
		{
			for (File f : files)
			{
				if( !f.isDirectory() )
					totalBytes += f.length();
			}
		}
		return( totalBytes );
	}
	
	
	/**
	 * Checks if a path has a child or not
	 * 
	 * @param file
	 * @param dirChildrenOnly
	 * @return
	 */
	public static boolean hasChildren( File file, final boolean dirChildrenOnly )
	{
		boolean hasChildren=false;
		
		if( file.isDirectory() && file.exists() )
		{
			// The filter accepts only the first qualifying name, so the list holds at most one
			// entry.
			String [] files = file.list( new FilenameFilter() 
			{
				private boolean firstFileFound = false;
				
				@Override
				public boolean accept(File root, String filename) 
				{
					if( firstFileFound )
						return false;
					
					if( dirChildrenOnly )
					{
						File f = new File( root.getAbsolutePath() + "/" + filename );
						if( !f.isDirectory() )
							return false;
					}
					
					firstFileFound = true;
					return true;
				}
			});
			
			if( files != null )
			{
				if( files.length > 0 )
					hasChildren = true;
			}
		}
		return( hasChildren );
	}
	
	
	public static boolean chmod( int mode, File file )
	{
		return chmod( mode, file.getAbsolutePath() );
	}
	
	/**
	 * mode is passed as decimal text, so give the octal digits as a decimal number, e.g. 755 for
	 * rwxr-xr-x.
	 */
	public static boolean chmod( int mode, String fileName )
	{
		boolean success=false;
		try
		{
			// Pass arguments separately so file names with spaces stay one argument
			Runtime.getRuntime().exec( new String[] { "chmod", String.valueOf( mode ), String.valueOf( fileName ) } );
			// exec returns without waiting, so true only means the process started, not that the
			// mode was applied.
			success=true;
		} catch (IOException e){}
		
		return success;
	}
	
	
	public static File createTempFile( Context context, String prefix, String suffix ) throws IOException
	{
		File path;
		
		// Is external storage available and allowed?
		if( ContextCompat.checkSelfPermission( context, "android.permission.WRITE_EXTERNAL_STORAGE" ) == PackageManager.PERMISSION_GRANTED && 
				Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) )
			path = Environment.getExternalStorageDirectory();
		else
		{
			if( context == null )
				throw new IOException( "Context is null" );

			path = context.getDir( "data", Context.MODE_PRIVATE );
		}

		if( !path.exists() && !path.mkdirs() )
			throw new IOException( "Failed to create path for temporary file" );
				
		return File.createTempFile( prefix, suffix, path );
	}

	/**
	 * Internal worker method used to deeply search and discover files.
	 * 
	 * @param root path {@link File} reference
	 * @param filter {@link FilenameFilter} reference
	 * @param recursive true goes down in to sub directories, false does not
	 * @param exclude files bigger than this in bytes. If 0, then no filter will be applied
	 * @param files {@link ArrayList} that was passed in from the caller.
	 */
	private static void internalGetFiles( File root, 
			                              FilenameFilter filter, 
			                              boolean recursive, 
			                              long exclude, 
			                              ArrayList<File> files )
	{
		boolean isAcceptable = true;
		File [] discoveredFiles = root.listFiles();
		if( discoveredFiles == null )
			return;
		
		for( File dFile: discoveredFiles )
		{
			if( filter != null )
			{
				// Only the name is tested; directories are added when they match, but they are
				// descended whether or not they match.
				isAcceptable = filter.accept( root, dFile.getName() );
			}
			
			if( dFile.isDirectory() )
			{
				if( isAcceptable )
					files.add( dFile );
				
    			// Go down the rabbit hole. . . 
				if( recursive )
					internalGetFiles( new File( root, dFile.getName() ), filter, recursive, exclude, files );
			}
			else
			{
				if( isAcceptable )
				{
					// The size limit applies only to files, and an exclude of 0 turns it off.
					if( exclude == 0 || dFile.length() <= exclude )
						files.add( dFile );
				}
			}
		}
	}
	
	
	/**
	 * Helper class that filters files by considering wildcard characters like * and ?
	 * 
	 */
	private static class WildcardFileNameFilter implements FilenameFilter
	{
		private String filter = null;
		private boolean caseSensitive = true;
		
		/**
		 * 
		 * 
		 * @param filter String containing the wildcard expression
		 * @param caseSensitive true if should be case sensitive, false if not
		 */
		private WildcardFileNameFilter( String filter, boolean caseSensitive )
		{
			this.caseSensitive = caseSensitive;
			if( !TextUtils.isEmpty( filter ) )
			{
				// When case-insensitive, both the pattern and each name are lower-cased before
				// matching.
				if( !caseSensitive )
					filter = filter.toLowerCase();
				
				StringBuilder regex = new StringBuilder();
				// * becomes .*, ? becomes ., letters and digits are kept, and everything else is
				// escaped. For example, "a*.txt" becomes "a.*\.txt", which must match the whole
				// name.
				for( char c : filter.toCharArray() )
				{
					if( c == '*' )
						regex.append( ".*" );
					else if( c == '?' )
						regex.append( '.' );
					else if( Character.isLetterOrDigit( c ) )
						regex.append( c );
					else
						regex.append( '\\' ).append( c );
				}
				this.filter = regex.toString();
			}
		}
		
		@Override
		public boolean accept( File dir, String name ) 
		{
			// A null or empty pattern accepts every name.
			if( TextUtils.isEmpty( filter ) )
				return true;
			
			if( !caseSensitive )
				name = name.toLowerCase();
			
			return name.matches( filter );
		}
	}
	
	private FileSystem()
	{
	}
}
