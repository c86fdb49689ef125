package se.selmerex.revival.core;

/**
 * This class models xml contents
 * 
 */
class XmlContent {

	/*
	 * xml content action
	 */
	String action;

	/*
	 * xml content uninstall info
	 */
	String uninstallInfo;

	/**
	 * Both fields are package-private and are stored exactly as given, null included.
	 */
	public XmlContent(String action, String uninstallInfo) {
		super();
		this.action = action;
		this.uninstallInfo = uninstallInfo;
	}
}
