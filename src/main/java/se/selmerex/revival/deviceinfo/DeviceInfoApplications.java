/*
 * Builds an "applications" node with one "application" child per package that the PackageManager
 * reports as installed. Each child holds leaves for the display name, package id, version name,
 * first install time and a system-app attribute. Every render discards the previous children and
 * rebuilds the list from scratch.
 */
package se.selmerex.revival.deviceinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import se.selmerex.util.Util;

public class DeviceInfoApplications extends DeviceInfoNode
{

	/**
	 * Values stored in the "attributes" leaf: SYSTEM when the package carries
	 * ApplicationInfo.FLAG_SYSTEM, otherwise NONE.
	 */
	public static final int APP_ATTRIBUTE_NONE							= 0x00000000;
	public static final int APP_ATTRIBUTE_SYSTEM						= 0x00000001;


	public DeviceInfoApplications()
	{
		super(getNodeName(), DIN_FLAG_RENDERABLE);
	}


	public static String getNodeName()
	{
		return "applications";
	}


	@Override
	public boolean render()
	{
		// Drops the children from the previous render so that packages are not listed twice.
		dropChildren();

		Context context = getContext();
		if (context == null)
			return false;

		try
		{
			PackageManager pm = context.getPackageManager();
			for (PackageInfo info : pm.getInstalledPackages(0))
			{
				DeviceInfoNode appNode = appendChild(new CompoundNode("application"));
				DeviceInfoLeaf child = new DeviceInfoLeaf("name");
				// Falls back to the package id when there is no ApplicationInfo to load a label
				// from.
				child.setValue(info.applicationInfo != null ? info.applicationInfo.loadLabel(pm) : info.packageName);
				appNode.appendChild(child);
				child = new DeviceInfoLeaf("packageid");
				child.setValue(info.packageName);
				appNode.appendChild(child);
				child = new DeviceInfoLeaf("version");
				child.setValue(info.versionName);
				appNode.appendChild(child);
				child = new DeviceInfoLeaf("installed");
				// firstInstallTime is in milliseconds since the Unix epoch; it passes through
				// Util's conversion before being stored.
				child.setValue(Util.unixTimeToWindowsFileTime(info.firstInstallTime));
				appNode.appendChild(child);
				child = new DeviceInfoLeaf("attributes");
				child.setValue(info.applicationInfo != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
						? APP_ATTRIBUTE_SYSTEM : APP_ATTRIBUTE_NONE);
				appNode.appendChild(child);
			}
		}
		catch (Exception e)
		{
			// A failure stops the loop but still returns true, keeping the applications appended
			// so far.
			e.printStackTrace();
		}

		return true;
	}

}
