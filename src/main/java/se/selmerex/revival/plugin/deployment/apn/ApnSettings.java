/*
 * Holds one APN request as public fields with defaults: an add/delete selector, the connection
 * strings and two bit-flag fields. The auth and APN type constants are powers of two meant to be
 * combined with |; for example, PAP|CHAP is 6.
 */
package se.selmerex.revival.plugin.deployment.apn;

public class ApnSettings {
	
	public static final int CONFIG_TYPE_UNKNOWN = 0;
	public static final int CONFIG_TYPE_ADD = 1;
	public static final int CONFIG_TYPE_DELETE = 2;
	
	public static final int AUTH_TYPE_UNKNOWN = 0;
	public static final int AUTH_TYPE_NONE = 1;
	public static final int AUTH_TYPE_PAP = 2;
	public static final int AUTH_TYPE_CHAP = 4;
	
	public static final int APN_TYPE_UNKNOWN = 0;
	public static final int APN_TYPE_INTERNET = 1;
	public static final int APN_TYPE_MMS = 2;
	
	/**
	 * CONFIG_TYPE_ADD adds or updates; any other value, including this default, makes the
	 * accessors delete.
	 */
	public int configType = CONFIG_TYPE_UNKNOWN;
	public String name = "";
	public String apn = "";
	public String proxy = "";
	public String port = "";
	public String userName = "";
	public String password = "";
	public String server = "";
	public String mmsc = "";
	public String mmsProxy = "";
	public String mmsPort = "";
	public String mcc = "";
	public String mnc = "";
	public String operator = "";
	public String apnTypeCustom = "";
	public int authType = AUTH_TYPE_NONE;
	/**
	 * Defaults to both flags, 3, which the accessors turn into "default,mms,supl".
	 */
	public int apnType = (APN_TYPE_INTERNET | APN_TYPE_MMS);
	public boolean useAsDefault = true;
    
}
