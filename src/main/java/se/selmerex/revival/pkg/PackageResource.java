/*
 * Reads the package name, label and icon of an APK file that is not installed, by loading the
 * APK's resources through a separately built AssetManager. fromApkFile is the only way to get an
 * instance, and the getters return whatever it managed to read.
 */
package se.selmerex.revival.pkg;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import se.selmerex.util.Util;

public class PackageResource {

	private Drawable icon = null;
	private String label = null;
	private String packageName = null;
	
	private PackageResource(String packageName, String name, Drawable icon) {
		this.packageName = packageName;
		this.label = name;
		this.icon = icon;
	}
	
	public String getPackageName() {
		return packageName;
	}
	
	public Drawable getIcon() {
		return icon;
	}
	
	public String getLabel() {
		return label;
	}
	
	/**
	 * Returns null only when the asset path cannot be added. If the APK cannot be parsed, or
	 * resource loading throws, it returns an object whose unread fields are null.
	 */
	public static PackageResource fromApkFile(Context context, String path) {
		Drawable icon = null;
		String pkgName = null, label = null;
		
		PackageInfo pkgInfo = Util.getPackageInfoFromApkFile(context, path);
		
		if (pkgInfo != null) {
			pkgName = pkgInfo.packageName;
			ApplicationInfo appInfo = pkgInfo.applicationInfo;
			if (appInfo != null) {
				try {
			        Class<?> assetManagerClass = Class.forName(AssetManager.class.getName());
			        Constructor<?> assetManagerConstructor = assetManagerClass.getConstructor();
			        // A fresh AssetManager is created by reflection, and its non-public
			        // addAssetPath is made accessible and called with the APK path. A return of 0
			        // means the path was not added.
			        AssetManager am = (AssetManager) assetManagerConstructor.newInstance();
			        
			        Method addAssetPath = assetManagerClass.getDeclaredMethod("addAssetPath", String.class);
			        addAssetPath.setAccessible(true);
			        if ((int) addAssetPath.invoke(am, path) == 0) return null;
			        
			        // Default display metrics set the density used to resolve the icon drawable.
			        DisplayMetrics metrics = new DisplayMetrics();
			        metrics.setToDefaults();
			        
			        Resources res = new Resources(am, metrics, null);
			        // labelRes and icon are resource IDs from the APK, so they are resolved
			        // against the APK's own resources and not this app's.
			        label = res.getString(appInfo.labelRes);
			        icon = res.getDrawable(appInfo.icon);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return new PackageResource(pkgName, label, icon);
	}
}
