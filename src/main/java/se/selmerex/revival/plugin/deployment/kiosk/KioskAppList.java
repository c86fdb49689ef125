/*
 * Holds an ordered list of kiosk apps built from raw info strings. Only entries whose parsed
 * package name is non-empty are kept. Callers iterate the list or take the package names as an
 * array in insertion order.
 */
package se.selmerex.revival.plugin.deployment.kiosk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class KioskAppList implements Iterable<KioskApp> {
	
	private List<KioskApp> appList = new ArrayList<KioskApp>();
	
	
	private KioskAppList () {
		super();
	}
	
	
	/**
	 * A null list gives an empty list, and duplicate package names are kept here, unlike in add.
	 */
	public KioskAppList (List<String> rawInfoList) {
		this();
		if (rawInfoList != null) {
			for (String rawInfo : rawInfoList) {
				KioskApp app = new KioskApp(rawInfo);
				if (!TextUtils.isEmpty(app.getPackageName())) {
					appList.add(app);
				}
			}
		}
	}
	
	
	/**
	 * Returns false and adds nothing when the package name is empty or already listed.
	 */
	public boolean add (String rawInfo) {
		boolean ok = false;
		KioskApp app = new KioskApp(rawInfo);
		if (!TextUtils.isEmpty(app.getPackageName()) && !containsPackage(app.getPackageName())) {
			appList.add(app);
			ok = true;
		}
		return ok;
	}
	
	
	public int size() {
		return appList.size();
	}
	
	
	@Override
	public Iterator<KioskApp> iterator() {
		return appList.iterator();
	}
	
	
	boolean containsPackage (String packageName) {
		boolean contains = false;
		for (KioskApp app : appList) {
			if (app.getPackageName().equals(packageName)) {
				contains = true;
				break;
			}
		}
		return contains;
	}
	
	
	String[] toPackageNameArray() {
		String[] appNames = new String[appList.size()];
		for (int i=0; i < appList.size(); i++) {
			appNames[i] = appList.get(i).getPackageName();
		}
		return appNames;
	}
	
}
