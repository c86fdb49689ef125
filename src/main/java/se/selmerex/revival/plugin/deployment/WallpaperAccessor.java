/*
 * Sets the device wallpaper from a file or a stream, with the implementation chosen once at
 * creation. When Compability reports WallpaperManager as available, the stream goes to
 * WallpaperManager.setStream; otherwise it goes to Context.setWallpaper. Every failure reaches
 * callers as a RevivalException.
 */
package se.selmerex.revival.plugin.deployment;

import android.app.WallpaperManager;
import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import se.selmerex.revival.Compability;
import se.selmerex.revival.RevivalException;

public abstract class WallpaperAccessor {

	protected Context context = null;
	
	protected WallpaperAccessor(Context context) {
		this.context = context;
	}
	
	public static WallpaperAccessor newInstance(Context context) {
		// The choice is fixed at construction, and callers only see the abstract type.
		return Compability.isWallpaperManagerAvailable() ? new WallpaperAccessorEclair(context) : new WallpaperAccessorClassic(context);
	}
	
	public void setWallpaper(String fileNamePath) throws RevivalException {
		try {
			InputStream inputStream = new FileInputStream(fileNamePath);
			// The path overload opens the file and delegates to the stream overload of whichever
			// subclass was created.
			setWallpaper(inputStream);
		}
		catch (FileNotFoundException e) {
			// Only failure to open the file is wrapped here; errors while applying the wallpaper
			// come from the subclass.
			throw new RevivalException(e);
		}
	}
	
	public abstract void setWallpaper(InputStream inputStream) throws RevivalException;
	
	private static class WallpaperAccessorEclair extends WallpaperAccessor {

		protected WallpaperAccessorEclair(Context context) {
			super(context);
		}

		@Override
		public void setWallpaper(InputStream inputStream) throws RevivalException {
			try {
                WallpaperManager wallpaperMgr = WallpaperManager.getInstance(context);
                // A null manager leaves the wallpaper unchanged and raises no error.
                if (wallpaperMgr != null)
                    wallpaperMgr.setStream(inputStream);
			}
			catch (Exception e) {
				throw new RevivalException(e);
			}
		}
		
	}
	
	private static class WallpaperAccessorClassic extends WallpaperAccessor {

		protected WallpaperAccessorClassic(Context context) {
			super(context);
		}

		@Override
		public void setWallpaper(InputStream inputStream) throws RevivalException {
			try {
				context.setWallpaper(inputStream);
			}
			catch (Exception e) {
				throw new RevivalException(e);
			}
		}
		
	}
	
}
