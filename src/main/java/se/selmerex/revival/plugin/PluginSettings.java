/*
 * Holds one plugin's id, name, XML settings text and enabled flag, and reads named values out of
 * that XML.
 */
package se.selmerex.revival.plugin;

import android.text.TextUtils;

import se.selmerex.util.Xml;

public class PluginSettings {
	private String id;
	private String name;
	private String xml;
	private boolean enabled;
	
	public PluginSettings(String id) {
		this(id, null, null, true);
	}
	
	public PluginSettings(String id, String name, String xml, boolean enabled) {
		this.id = id;
		this.name = name;
		this.xml = xml;
		this.enabled = enabled;
	}

	public String getName() {
		return name;
	}

	public String getXml() {
		return xml;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public String queryValue(String name) {
		return Xml.getSimpleNodeValueFromXmlString(name, xml); 
	}
	
	public int queryValue(String name, int defaultValue) {
		String value = queryValue(name);
		// Only plain digit strings parse: "42" gives 42, while "", "-5" or "4.2" give
		// defaultValue. A digit string beyond int range makes parseInt throw.
		if (!TextUtils.isEmpty(value) && TextUtils.isDigitsOnly(value)) {
			return Integer.parseInt(value);
		}
		
		return defaultValue;
	}
	
	/**
	 * Ids match ignoring case, and a null id never matches.
	 */
	public boolean equals(String id) {
		return ((this.id != null)) && (this.id.equalsIgnoreCase(id));
	}
	
}
