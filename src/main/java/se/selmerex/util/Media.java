package se.selmerex.util;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;

/**
 * This class contains various helper methods to make media work easy. 
 * 
 */
public final class Media 
{

   /**
    * Shows an image within the Media database
    *
    *  @param mediaId Media ID of the image
    */
	public static void showImage( Context context, int mediaId )
	{
		ContentResolver resolver = context.getContentResolver();
		
		Cursor cursor = null;
		String filename = null;
		String mimeType = null;
		
		String [] projection = 
		{ 
			MediaStore.MediaColumns.DATA, 
			MediaStore.MediaColumns.MIME_TYPE 
		};

		try
		{
			// The id becomes the last path segment of the external images URI, so 42 gives
			// ".../images/media/42".
			Uri imageUri = Uri.withAppendedPath( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + mediaId );
			cursor = resolver.query( imageUri, projection, null, null, null );
			if( cursor != null && cursor.moveToFirst() )
			{
				filename = cursor.getString( 0 );
				mimeType = cursor.getString( 1 );
				// Rows with no file path are skipped without any notice.
				if( !TextUtils.isEmpty( filename ) )
					Media.showImage( context, filename, mimeType );
			}
		}
		catch( Exception ex ){ ex.printStackTrace(); }
		finally
		{
			if( cursor != null )
				cursor.close();
		}
	}


	/**
	 * Shows an image represented by file name. It determines the mime type
	 * automatically.
	 * 
	 * @param context
	 * @param imageFileName
	 */
	public static void showImage( Context context, String imageFilename )
	{
		showImage( context, imageFilename, null );
	}
	
	
	/**
	 * Shows an image represented by file name. It determines the mime type
	 * automatically if it's empty.
	 * 
	 * @param context
	 * @param imageFileName
	 * @param mime
	 */
	public static void showImage( Context context, String imageFilename, String mime )
	{
	    Intent intent = new Intent( android.content.Intent.ACTION_VIEW );
	    
	    // For a missing file the intent carries no data, and starting a viewer is still attempted.
	    if( FileSystem.fileExists( imageFilename ) )
	    {
		    String mimeType = mime;
		    if( TextUtils.isEmpty( mimeType ) )
		    	mimeType = getMimeTypeFromFilename( imageFilename );
		    
	    	intent.setDataAndType( Uri.fromFile( new File( imageFilename ) ), mimeType );
	    }
	    // NEW_TASK is needed to start an activity from a context that is not an activity.
	    intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND );
	    
	    try
	    {
	    	context.startActivity( intent );
	    }
	    catch( ActivityNotFoundException ex )
	    { 
	    	// No viewer available for this file
	    }
	}
	
	
	/**
	 * Gets a mime type from a file name based on the file extension
	 * 
	 * @param imageFileName
	 * @return
	 */
	public static String getMimeTypeFromFilename( String imageFileName )
	{
		String mime="";
		// The extension is the lower-cased text after the last dot. Unknown extensions are
		// returned unchanged, so "photo.bmp" gives "bmp" and "photo" gives "".
		int pos = imageFileName.lastIndexOf( '.' );
	    if( pos != -1 )
		    mime = imageFileName.substring( pos + 1 ).toLowerCase();

		if( mime.equals( "jpg" ) || mime.equals( "jpeg" )  )
		{
			mime = "image/jpeg";
		}
		else if( mime.equals( "png" ) || mime.equals( "ping" )  )
		{
	    	mime = "image/png";
		}
		else if( mime.equals( "gif" ) )
		{
			mime = "image/gif";
		}
		else if( mime.equals( "mp3" ) || mime.equals( "mp4" ) || mime.equals( "ogg" ) || mime.equals( "wav" ) )
		{
			mime = "audio/*";
		}
		return mime;
	}
	
	
	private Media()
	{
	}
}
